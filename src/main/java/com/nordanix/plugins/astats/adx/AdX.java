package com.nordanix.plugins.astats.adx;

/**
 * AdX attribution, as Unity holds it.
 */
public interface AdX {
}
