/*
 * Common read view of a stored map object: identity, display fields, custom data, translations per
 * language, universes and JSON form.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

import org.json.JSONObject;

public interface PellatroObject {

    String getId();

    String getName();

    String getAlias();

    String getIconUrl();

    JSONObject getData();

    List<Translation> getTranslations();

    Translation getTranslation(String language);

    List<Universe> getUniverses();

    String toJSONString();
}
