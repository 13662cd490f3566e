/*
 * Connection status read from JSON: the string under "status" is mapped to a STATUS constant,
 * either at construction or lazily on the first getStatus call.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Connection implements Serializable {

    public Connection(String status) {
        this.statusnew = STATUS.get(status);
    }

    public enum STATUS {
        NONE("has_match_none"),
        SKIPPED("has_match_no"),
        INTERESTED("has_match_yes"),
        MUST_MEET("has_match_superyes"),
        CONNECTED("has_connection");

        private String stringStatus;

        STATUS(String toString) {
            stringStatus = toString;
        }

        @Override
        public String toString() {
            return stringStatus;
        }

        private static final Map<String, STATUS> ENUM_MAP;

        public static STATUS get(String stringStatus) {
            // ConcurrentHashMap rejects null keys, so a null status returns null before the
            // lookup; unknown strings also give null, so "has_match_yes" gives INTERESTED but
            // "yes" gives null.
            return stringStatus == null ? null : ENUM_MAP.get(stringStatus);
        }

        static {
            Map<String, STATUS> map = new ConcurrentHashMap<>();
            for (STATUS status : STATUS.values()) {
                map.put(status.toString(), status);
            }
            ENUM_MAP = Collections.unmodifiableMap(map);
        }
    }

    @SerializedName("status")
    @Expose
    String statusold;

    STATUS statusnew;

    public STATUS getStatus() {

        // Objects built by Gson have only statusold set, so the first call converts it and stores
        // the result; a null result is looked up again on every call.
        if (statusnew == null) {
            statusnew = STATUS.get(statusold);
        }
        return statusnew;
    }


}
