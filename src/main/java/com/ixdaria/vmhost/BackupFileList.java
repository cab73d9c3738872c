package com.ixdaria.vmhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The backup files of one listing, in the order they were found.
 */
public class BackupFileList extends ArrayList
{
	/** The kind of entries listed, such as "F" for files. */
	private final String type;

	/** The order entries are kept in as they are added; null keeps them as found. */
	private final Comparator order;

	public BackupFileList(String type)
	{
		this.type = type;
		this.order = null;
	}

	public BackupFileList(Comparator order)
	{
		this.type = null;
		this.order = order;
	}

	public boolean add(Object o)
	{
		if (order == null)
			return super.add(o);
		int i = Collections.binarySearch(this, o, order);
		super.add(i < 0 ? -i - 1 : i + 1, o);
		return true;
	}
}
