package com.nordanix.plugins.astats;

/**
 * A back end that tells what it reports under.
 */
public interface AnalyticsDataGetterImpl {

    /**
     * The device id this back end reports under.
     */
    String getDeviceId();

    String getGameName();

    String getEnvironment();
}
