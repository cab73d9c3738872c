package com.ixdaria.obc;

/**
 *
 *  An empty marker interface.
 *
 */
public interface Marker {

}
