package com.nordanix.plugins.astats;

/**
 * A back end that takes user data.
 */
public interface AnalyticsDataSetterImpl {

    /**
     * Hands the back end the id to report the user under.
     */
    void setUserId(String id);
}
