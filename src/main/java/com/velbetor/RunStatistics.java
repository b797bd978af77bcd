/*
 * Reads and writes run statistics kept in SharedPreferences. Run counts are only read here, with a
 * separate count for each app version under run-count-version (for example run-count-12), and
 * absent values read as 0.
 */
package com.velbetor;

import android.content.SharedPreferences;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class RunStatistics
{
    private final XLogger            logger = XLoggerFactory.getXLogger(getClass());

    private final SharedPreferences  preferences;
    private final int version;

    public RunStatistics(SharedPreferences preferences, int version)
    {
        this.preferences = preferences;
        this.version = version;
    }

    public int getLifetimeValue()
    {
        // The value is stored as a long but returned as an int, so a stored value outside the int
        // range wraps.
        return (int) preferences.getLong("lifetime-value-cents", 0);
    }

    public int getRunCount()
    {
        return preferences.getInt("run-count", 0);
    }

    public int getRunCountThisVersion()
    {
        return preferences.getInt("run-count-" + version, 0);
    }

    public void setLifetimeValue(int value)
    {
        logger.entry(value);

        preferences.edit().putLong("lifetime-value-cents", value).apply();
    }
}
