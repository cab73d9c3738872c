/*
 * Callback contract asked to copy one named entry from a remote parent path.
 */
package com.ixdaria.obc;

public interface RemoteCopyHandler
{
	public abstract void handleCopy(RemoteAccess session, String parentPath, String name);
	
}
