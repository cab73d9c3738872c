package com.ixdaria.backup;

/**
 * <b>AbstractMarker</b> is an empty abstract class.
 */
public abstract class AbstractMarker {
}
