/*
 * Read-only id and name pair; Parser builds it from a user's organizations.
 */
package io.pellatro.mapwizesdk.api;

public class Organization {

    private String id;
    private String name;

    Organization(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
