/*
 * Holds a user's display name, email and organization list, set once by the package-level
 * constructor with no setters; the list is returned as the same reference.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public class UserInfo {

    private String displayName;
    private String email;
    private List<Organization> organizations;

    UserInfo(String displayName, String email, List<Organization> organizations) {
        this.displayName = displayName;
        this.email = email;
        this.organizations = organizations;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }
}
