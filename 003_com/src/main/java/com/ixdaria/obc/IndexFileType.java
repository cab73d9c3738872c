/*
 * Reports the .idx extension and version 0 for index files of an SftIndexFile.
 */
package com.ixdaria.obc;

class IndexFileType implements Index
{
	IndexFileType(SftIndexFile owner)
	{
		this.owner = owner;
	}

	public final String getExtension()
	{
		return ".idx";
	}

	public final int getVersion()
	{
		return 0;
	}

	private final SftIndexFile owner;
}
