package com.ixdaria.vmhost;

import java.util.ArrayList;

/**
 * The backup files of one listing, in the order they were found.
 */
public class BackupFileList extends ArrayList
{
	/** The kind of entries listed, such as "F" for files. */
	private final String type;

	public BackupFileList(String type)
	{
		this.type = type;
	}
}
