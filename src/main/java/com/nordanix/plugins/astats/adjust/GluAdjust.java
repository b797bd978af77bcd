package com.nordanix.plugins.astats.adjust;

/**
 * Adjust attribution, as Unity holds it.
 */
public interface GluAdjust {
}
