/*
 * Callback contract receiving datastore results and independent-disk path strings separately.
 */
package com.ixdaria.obc;

public interface ResultHandler
{
    public abstract void handleResult(Datastore2 result);
    public abstract void handlePath(RemoteAccess session, String independentDisk);
}
