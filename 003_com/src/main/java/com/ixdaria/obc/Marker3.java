package com.ixdaria.obc;

/**
 * A marker interface.
 */
public interface Marker3 
{
	// marker only
}
