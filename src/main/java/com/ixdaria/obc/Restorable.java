package com.ixdaria.obc;

/**
 * Marks saved VMware configuration that can be put back onto a live managed object.
 */
public interface Restorable {

} // Restorable
