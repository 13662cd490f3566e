/*
 * Represents a failed issue request as an overall message plus a list of per-field errors, and is
 * the type ApiIssueCallback.onFailure receives. Each IssueFieldError gives a field name, an error
 * code and a list of expected values, with string constants for the known fields and codes.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public class IssueError {
    private String message;
    private List<IssueFieldError> errors;

    public IssueError(String message, List<IssueFieldError> errors) {
        this.message = message;
        this.errors = errors;
    }

    public List<IssueFieldError> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Holds one problem with one field; compare getErrorField and getErrorCode with the constants
     * below using equals.
     */
    public static class IssueFieldError {

        /**
         * These field names match the Issue field names, including the reporerEmail spelling.
         */
        public static final String ERROR_FIELD_VENUE_ID = "venueId";
        public static final String ERROR_FIELD_PLACE_ID = "placeId";
        public static final String ERROR_FIELD_REPORTER_EMAIL = "reporerEmail";
        public static final String ERROR_FIELD_STATUS = "status";
        public static final String ERROR_FIELD_PRIORITY = "priority";
        public static final String ERROR_FIELD_SUMMARY = "summary";
        public static final String ERROR_FIELD_DESCRIPTION = "description";
        public static final String ERROR_FIELD_ISSUE_TYPE_ID = "issueTypeId";
        public static final String ERROR_FIELD_OTHER = "other";

        /**
         * Error codes are dotted strings beginning with "error.".
         */
        public static final String ERROR_CODE_REQUIRED = "error.required";
        public static final String ERROR_CODE_ENUM = "error.enum";
        public static final String ERROR_CODE_NOT_FOUND = "error.notfound";
        public static final String ERROR_CODE_OWNER = "error.owner";
        public static final String ERROR_CODE_ID = "error.id";

        public static final String ERROR_CODE_OTHER = "error.other";

        private String message;
        private String errorField;
        private String errorCode;
        /**
         * Stored as given, possibly null; the class neither fills nor copies it.
         */
        private List<String> expected;

        public IssueFieldError(String message, String errorField, String errorCode, List<String> expected ) {
            this.message = message;
            this.errorField = errorField;
            this.errorCode = errorCode;
            this.expected = expected;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorField() {
            return errorField;
        }

        public List<String> getExpected() {
            return expected;
        }

        public String getMessage() {
            return message;
        }


    }


}
