package com.nordanix.plugins.astats.nanigans;

/**
 * Nanigans attribution, as Unity holds it.
 */
public interface GluNanigans {
}
