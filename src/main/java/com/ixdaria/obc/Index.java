package com.ixdaria.obc;

/**
 * An index of a DataTree: the extension of its file and the version of its layout.
 */
public interface Index
{
	String getExtension();

	int getVersion();
}
