/*
 * Receives the result of an issue call: the issue, an error object, or a parsing failure.
 */
package io.pellatro.mapwizesdk.api;

public interface ApiIssueCallback {
    void onSuccess(Issue issue);
    void onFailure(IssueError issueError);
    void onParseError(Throwable e);
}
