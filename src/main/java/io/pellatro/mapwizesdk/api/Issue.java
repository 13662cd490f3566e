/*
 * Carries an issue record: the ids of the issue, venue, place and issue type, the owner and
 * reporter email, a summary and description, and integer status and priority codes. Only owner is
 * declared final, but there are no setters, so every value is fixed by the constructor.
 */
package io.pellatro.mapwizesdk.api;

public class Issue {

    /**
     * Status codes: 0 is closed and 1 is open; the constructor accepts any int without checking it
     * against these.
     */
    public static final int ISSUE_STATUS_CLOSED = 0;
    public static final int ISSUE_STATUS_OPEN = 1;

    /**
     * Priority codes run from 0 (low) to 2 (high).
     */
    public static final int ISSUE_PRIORITY_LOW = 0;
    public static final int ISSUE_PRIORITY_MEDIUM = 1;
    public static final int ISSUE_PRIORITY_HIGH = 2;

    private final String owner;
    private String issueId;
    private String venueId;
    private String placeId;
    /**
     * Spelled reporerEmail, the same key IssueFieldError uses for this field.
     */
    private String reporerEmail;

    /**
     * These defaults of 1 (open, medium) are always overwritten by the constructor, the only way
     * to create an Issue.
     */
    private int status = 1;
    private int priority = 1;

    private String summary;
    private String description;
    private String issueTypeId;

    public Issue(String issueId, String venueId, String owner, String placeId, String reporerEmail,
                 int status, int priority, String summary, String description, String issueTypeId) {
        this.issueId = issueId;
        this.venueId = venueId;
        this.owner = owner;
        this.placeId = placeId;
        this.reporerEmail = reporerEmail;
        this.status = status;
        this.priority = priority;
        this.summary = summary;
        this.description = description;
        this.issueTypeId = issueTypeId;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return issueId;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public String getOwner() {
        return owner;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getPriority() {
        return priority;
    }

    public String getReporerEmail() {
        return reporerEmail;
    }

    public int getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public String getVenueId() {
        return venueId;
    }

    @Override
    public String toString() {
        // Prints the issue id under the label _id.
        return "Issue{" +
                "owner='" + owner + '\'' +
                ", _id='" + issueId + '\'' +
                ", venueId='" + venueId + '\'' +
                ", placeId='" + placeId + '\'' +
                ", reporerEmail='" + reporerEmail + '\'' +
                ", status=" + status +
                ", priority=" + priority +
                ", summary='" + summary + '\'' +
                ", description='" + description + '\'' +
                ", issueTypeId='" + issueTypeId + '\'' +
                '}';
    }
}
