package com.ixdaria.obc;

/**
 * A datastore of a VMware host: its name, its URL, and the mapping between datastore paths
 * ("[name] folder/file") and URL paths.
 */
public interface Datastore2
{
	public String getName();

	public String getUrl();

	public boolean isOwnPath(String file);

	public String toUrlPath(String path);

	public String toDatastorePath(String file);
}
