/*
 * Serializable holder for one job industry string, which is set once in the constructor and has no
 * setter.
 */
package com.zenredor.util.retrofit.models;

import java.io.Serializable;

public class UserJobIndustry implements Serializable {

    private String jobIndustry;

    public UserJobIndustry(String jobIndustry) {
        this.jobIndustry = jobIndustry;
    }

    public String getJobIndustry() {
        return jobIndustry;
    }

}
