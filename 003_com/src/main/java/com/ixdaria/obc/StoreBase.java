/*
 * An abstract store: subclasses hand out markers per database type, release them, describe
 * themselves and write raw bytes.
 */
package com.ixdaria.obc;

public abstract class StoreBase {
    protected abstract Marker getMarker(Class dbType);

    protected abstract String getDescription();

    protected abstract void releaseMarker(Marker m);

    protected abstract void writeBytes(byte[] b);

}
