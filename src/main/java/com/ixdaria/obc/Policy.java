package com.ixdaria.obc;

/**
 * Permission policy an access manager checks against.
 */
public interface Policy {
}
