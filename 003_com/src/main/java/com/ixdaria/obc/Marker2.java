package com.ixdaria.obc;

/**
 * Marker interface without members.
 */
public interface Marker2
{
}
