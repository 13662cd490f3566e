/*
 * Receives a parsed GeoJSON result on success, or the error on failure.
 */
package io.pellatro.mapwizesdk.api;

public interface GeoJsonApiCallback<T> {

    void onSuccess(T response);

    void onFailure(Throwable t);
}
