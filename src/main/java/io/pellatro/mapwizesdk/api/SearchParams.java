/*
 * Plain value holder whose toJson builds the JSON form of the query. The getters return the stored
 * list and array themselves, not copies.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search query with the venue, universe, organization and object classes it is limited to.
 */
public class SearchParams {

    private String query;
    private String venueId;
    private List<String> venueIds;
    private String organizationId;
    private String universeId;
    private String[] objectClass;

    public SearchParams(String query, String venueId, List<String> venueIds, String organizationId, String universeId, String[] objectClass) {
        this.query = query;
        this.venueId = venueId;
        this.venueIds = venueIds;
        this.organizationId = organizationId;
        this.universeId = universeId;
        this.objectClass = objectClass;
    }

    public String getQuery() {
        return query;
    }

    public String getVenueId() {
        return venueId;
    }

    public List<String> getVenueIds() {
        return venueIds;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getUniverseId() {
        return universeId;
    }

    public String[] getObjectClass() {
        return objectClass;
    }

    /**
     * org.json removes a key when put gets a null value, so a null query, venueId, organizationId
     * or universeId is omitted rather than written as null. venueIds and objectClass are checked
     * explicitly to get the same result. For example, query "cafe" with universeId "u1" and every
     * other field null gives {"query":"cafe","universeId":"u1"}.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("query", query);
            o.put("venueId", venueId);
            if (venueIds != null) {
                o.put("venueIds", new JSONArray(venueIds));
            }
            o.put("organizationId", organizationId);
            o.put("universeId", universeId);
            if (objectClass != null) {
                o.put("objectClass", new JSONArray(objectClass));
            }
        } catch (JSONException e) {
            // Every key here is a non-null constant and every value is a string or an array, so a
            // JSONException is not expected; it is rethrown unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
        return o;
    }
}
