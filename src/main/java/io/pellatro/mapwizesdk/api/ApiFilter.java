/*
 * Collects optional criteria for querying venue data and renders them in two forms: query
 * parameters on an OkHttp URL builder, and an SQL WHERE clause appended to a table name. Instances
 * come only from the nested Builder, whose setters store values that the private constructor
 * copies into final fields; a null field means that criterion is left out. addQueryParameters
 * sends every set field, including the four latitude and longitude bounds. buildWhereClause
 * handles only the identifier, visibility, alias, name and floor criteria, and skips any field
 * whose column is not listed as available. toJSONString hands the whole filter to Serializer.
 */
package io.pellatro.mapwizesdk.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.database.DatabaseUtils;

import okhttp3.HttpUrl;

import org.json.JSONException;

/**
 * ApiFilter which contains all the filters that can be applied to an api call.
 * Should be created by the public Builder for ApiFilter
 */

public class ApiFilter {

    /**
     * Each field is null when its criterion was never set, and both output methods test for null
     * before emitting anything for it.
     */
    private final String venueId;
    /**
     * Holds the list reference given to Builder.venueIds, or the Builder's own empty list by
     * default, so a filter built without setting it has an empty list, not null.
     */
    private final List<String> venueIds;
    private final String universeId;
    private final Boolean visible;
    private final String alias;
    private final String name;
    private final Double floor;
    private final String organizationId;
    private final Double latitudeMin;
    private final Double latitudeMax;
    private final Double longitudeMin;
    private final Double longitudeMax;

    /**
     * Adds one parameter per set field to the given builder and returns that same builder, changed
     * in place, so calls can chain. Numbers go through Double.toString, so floor 2 becomes "2.0"
     * and a latitude of 48.85 stays "48.85".
     */
    HttpUrl.Builder addQueryParameters(HttpUrl.Builder httpBuilder) {
        if (venueId != null) {
            httpBuilder.addQueryParameter("venueId", venueId);
        }
        // An empty list is skipped, so no empty venueIds parameter is sent.
        if (venueIds != null && venueIds.size() > 0) {
            StringBuilder builder = new StringBuilder();

            // Joins ids with commas and no spaces, with a comma after every element but the last:
            // ["a", "b", "c"] becomes "a,b,c".
            for(int i = 0; i< venueIds.size(); i++){
                builder.append(venueIds.get(i));
                if (i != venueIds.size() - 1) {
                    builder.append(',');
                }
            }

            httpBuilder.addQueryParameter("venueIds",builder.toString());
        }
        if (universeId != null) {
            httpBuilder.addQueryParameter("universeId", universeId);
        }
        if (visible != null) {
            // Sent as lowercase "true" or "false" under the name isVisible, not visible.
            httpBuilder.addQueryParameter("isVisible", booleanToString(visible));
        }
        if (alias != null) {
            httpBuilder.addQueryParameter("alias", alias);
        }
        if (name != null) {
            httpBuilder.addQueryParameter("name", name);
        }
        if (floor != null) {
            httpBuilder.addQueryParameter("floor", floor.toString());
        }
        if (organizationId != null) {
            httpBuilder.addQueryParameter("organizationId", organizationId);
        }
        if (latitudeMin != null) {
            httpBuilder.addQueryParameter("latitudeMin", latitudeMin.toString());
        }
        if (latitudeMax != null) {
            httpBuilder.addQueryParameter("latitudeMax", latitudeMax.toString());
        }
        if (longitudeMin != null) {
            httpBuilder.addQueryParameter("longitudeMin", longitudeMin.toString());
        }
        if (longitudeMax != null) {
            httpBuilder.addQueryParameter("longitudeMax", longitudeMax.toString());
        }

        return httpBuilder;
    }

    public String getAlias() {
        return alias;
    }

    public Double getFloor() {
        return floor;
    }

    public Double getLatitudeMax() {
        return latitudeMax;
    }

    public Double getLatitudeMin() {
        return latitudeMin;
    }

    public Double getLongitudeMax() {
        return longitudeMax;
    }

    public Double getLongitudeMin() {
        return longitudeMin;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getUniverseId() {
        return universeId;
    }

    public String getVenueId() {
        return venueId;
    }

    public List<String> getVenueIds() {
        return venueIds;
    }

    public Boolean getVisible() {
        return visible;
    }

    /**
     * Returns the Serializer's JSON text, or null after printing the stack trace when
     * serialization throws JSONException, so callers must handle null.
     */
    public String toJSONString() {
        try {
            return Serializer.serializeApiFilter(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Copies the builder's values by reference; a list passed to Builder.venueIds stays shared, so
     * later changes to it show up in this filter.
     */
    private ApiFilter(Builder builder) {
        venueId = builder.venueId;
        venueIds = builder.venueIds;
        universeId = builder.universeId;
        visible = builder.visible;
        alias = builder.alias;
        name = builder.name;
        floor = builder.floor;
        organizationId = builder.organizationId;
        latitudeMin = builder.latitudeMin;
        latitudeMax = builder.latitudeMax;
        longitudeMin = builder.longitudeMin;
        longitudeMax = builder.longitudeMax;

    }

    /**
     * Each setter overwrites its field and returns this for chaining; build can be called more
     * than once, and each call makes a new filter from the current values.
     */
    public static class Builder {

        private String venueId;
        /**
         * Starts as an empty list rather than null; passing null to venueIds replaces it, and both
         * output methods then skip the criterion.
         */
        private List<String> venueIds = new ArrayList<>();
        private String universeId;
        private Boolean visible;
        private String alias;
        private String name;
        private Double floor;
        private String organizationId;
        private Double latitudeMin;
        private Double latitudeMax;
        private Double longitudeMin;
        private Double longitudeMax;

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public ApiFilter build() {
            return new ApiFilter(this);
        }

        public Builder floor(Double floor) {
            this.floor = floor;
            return this;
        }

        public Builder isVisible(Boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder latitudeMax(Double latitudeMax) {
            this.latitudeMax = latitudeMax;
            return this;
        }

        public Builder latitudeMin(Double latitudeMin) {
            this.latitudeMin = latitudeMin;
            return this;
        }

        public Builder longitudeMax(Double longitudeMax) {
            this.longitudeMax = longitudeMax;
            return this;
        }

        public Builder longitudeMin(Double longitudeMin) {
            this.longitudeMin = longitudeMin;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder organizationId(String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        public Builder universeId(String universeId) {
            this.universeId = universeId;
            return this;
        }

        public Builder venueId(String venueId) {
            this.venueId = venueId;
            return this;
        }

        public Builder venueIds(List<String> venueIds) {
            this.venueIds = venueIds;
            return this;
        }
    }

    /**
     * Returns the table name, followed by " WHERE " and AND-joined equality conditions when at
     * least one criterion applies. A criterion applies when its field is set and, except for
     * venueIds, its column name is in availableFields. Example: table "places" with venueId "v1"
     * and universeId "u1", both names available, gives "places WHERE venueId = 'v1' AND universeId
     * = 'u1' ".
     */
    String buildWhereClause(String table, String[]availableFields) {

        List<String> availableFieldsList = Arrays.asList(availableFields);

        StringBuilder whereClauseBuilder = new StringBuilder(" WHERE ");

        // Each flag stays true until its condition is written. A later condition prefixes AND only
        // when some earlier flag is false, so adding a criterion means adding its flag to every
        // later check.
        boolean hasNoVenueId = true;
        boolean hasNoVenueIds = true;
        boolean hasNoUniverseId = true;
        boolean hasNoIsVisible = true;
        boolean hasNoAlias = true;
        boolean hasNoName = true;
        boolean hasNoFloor = true;
        boolean hasNoOrganizationId = true;

        if (venueId != null) {
            if (availableFieldsList.contains("venueId")) {
                hasNoVenueId = false;
                // Values pass through sqlLiteral, which quotes and escapes them as SQL string
                // literals.
                whereClauseBuilder.append("venueId = ").append(sqlLiteral(venueId))
                        .append(" ");
            }
        }
        // venueIds are not checked against the available fields
        if (venueIds != null && venueIds.size() > 0) {
            hasNoVenueIds = false;
            // When venueId was also written, both conditions are combined: venueId = 'v1' AND
            // venueId IN ('v2','v3').
            if (hasNoVenueId) {
                whereClauseBuilder.append("venueId IN (");
            } else {
                whereClauseBuilder.append("AND venueId IN (");
            }

            for (int i = 0; i < venueIds.size(); i++) {
                whereClauseBuilder.append(sqlLiteral(venueIds.get(i)));

                if (i != venueIds.size() - 1) {
                    whereClauseBuilder.append(',');
                }
            }

            whereClauseBuilder.append(')');
        }
        if (universeId != null) {
            if (availableFieldsList.contains("universeId")) {
                hasNoUniverseId = false;
                if (hasNoVenueId && hasNoVenueIds) {
                    whereClauseBuilder.append("universeId = ").append(sqlLiteral(universeId))
                            .append(" ");
                } else {
                    whereClauseBuilder.append("AND ");
                    whereClauseBuilder.append("universeId = ").append(sqlLiteral(universeId))
                            .append(" ");
                }
            }
        }
        if (visible != null) {
            if (availableFieldsList.contains("isVisible")) {
                hasNoIsVisible = false;
                if (hasNoVenueId && hasNoVenueIds && hasNoUniverseId) {
                    // sqlLiteral turns true into 'true', so the column is compared with that
                    // quoted text rather than a number.
                    whereClauseBuilder.append("isVisible = ").append(sqlLiteral(visible))
                            .append(" ");
                } else {
                    whereClauseBuilder.append("AND ");
                    whereClauseBuilder.append("isVisible = ").append(sqlLiteral(visible))
                            .append(" ");
                }
            }
        }
        if (alias != null) {
            if (availableFieldsList.contains("alias")) {
                hasNoAlias = false;
                if (hasNoVenueId && hasNoVenueIds && hasNoUniverseId && hasNoIsVisible) {
                    whereClauseBuilder.append("alias = ").append(sqlLiteral(alias))
                            .append(" ");
                } else {
                    whereClauseBuilder.append("AND ");
                    whereClauseBuilder.append("alias = ").append(sqlLiteral(alias))
                            .append(" ");
                }
            }
        }
        if (name != null) {
            if (availableFieldsList.contains("name")) {
                hasNoName = false;
                if (hasNoVenueId && hasNoVenueIds && hasNoUniverseId && hasNoIsVisible && hasNoAlias) {
                    whereClauseBuilder.append("name = ").append(sqlLiteral(name))
                            .append(" ");
                } else {
                    whereClauseBuilder.append("AND ");
                    whereClauseBuilder.append("name = ").append(sqlLiteral(name))
                            .append(" ");
                }
            }
        }
        if (floor != null) {
            if (availableFieldsList.contains("floor")) {
                hasNoFloor = false;
                if (hasNoVenueId && hasNoVenueIds && hasNoUniverseId && hasNoIsVisible
                        && hasNoAlias && hasNoName) {
                    // The Double is quoted through its string form, so floor 1 is compared as
                    // '1.0'.
                    whereClauseBuilder.append("floor = ").append(sqlLiteral(floor))
                            .append(" ");
                } else {
                    whereClauseBuilder.append("AND ");
                    whereClauseBuilder.append("floor = ").append(sqlLiteral(floor))
                            .append(" ");
                }
            }
        }
        if (organizationId != null) {
            if (availableFieldsList.contains("organizationId")) {
                hasNoOrganizationId = false;
                if (hasNoVenueId && hasNoVenueIds && hasNoUniverseId && hasNoIsVisible
                        && hasNoAlias && hasNoName && hasNoFloor) {
                    whereClauseBuilder.append("organizationId = ").append(sqlLiteral(organizationId))
                            .append(" ");
                } else {
                    whereClauseBuilder.append("AND ");
                    whereClauseBuilder.append("organizationId = ").append(sqlLiteral(organizationId))
                            .append(" ");
                }
            }
        }

        // The WHERE text is attached only when some condition was written; otherwise the bare
        // table name is returned instead of one ending in a dangling " WHERE ".
        if (!hasNoVenueId || !hasNoVenueIds || !hasNoUniverseId || !hasNoIsVisible ||
                !hasNoAlias || !hasNoName || !hasNoFloor || !hasNoOrganizationId) {
            String whereClause = whereClauseBuilder.toString();
            return table + whereClause;
        } else  {
            return table;
        }

    }


    /**
     * Used only for the isVisible query parameter.
     */
    private String booleanToString(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Converts any value with String.valueOf and wraps it with DatabaseUtils.sqlEscapeString,
     * which surrounds it with single quotes and doubles embedded quotes, so it's becomes 'it''s'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
