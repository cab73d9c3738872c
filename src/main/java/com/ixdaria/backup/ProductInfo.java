package com.ixdaria.backup;

/**
 * A product the client can be: its short name, the folder its requests go to on the backup server,
 * and whether this build supports it (see AcbProductInfo).
 */
public abstract class ProductInfo
{
	public abstract String getName();

	public abstract String getRemoteFolder();

	public abstract boolean isSupported();
}
