/*
 * A file tree node ordered by a numeric SortValue held in its data, with its sort key string
 * breaking ties.
 */
package com.ixdaria.encryptedio;

import java.util.Collection;

class SortableFileNode extends FileNodeBase
{
	final FileBSetValidator context;

	private String sortKey = "";

	public SortableFileNode(FileBSetValidator aContext)
	{
		super();
		context = aContext;
	}

	public SortableFileNode(FileBSetValidator aContext, NodeLink aFirstLink, NodeLink aSecondLink, SortableFileNode aParent, Collection aChildren, boolean aFlag, String aSortKey)
	{
		super(aFirstLink, aSecondLink, aParent, aChildren, aFlag);
		context = aContext;
		sortKey = aSortKey;
	}

	@Override
	public FileNodeBase copy()
	{
		// The copy keeps only the context; links, parent, children, flag and sort key are not
		// carried over.
		return new SortableFileNode(context);
	}

	public String getSortKey()
	{
		return sortKey;
	}

	public NodeLink getJobId()
	{
		return getData();
	}

	/**
	 * A non-node argument sorts first, a checked before b; otherwise the larger value sorts later,
	 * returning plus or minus 10, e.g. values 5 and 3 give 10. Equal values fall back to string
	 * order of the sort keys. getData must hold a SortValue or the cast throws ClassCastException.
	 */
	public int compareEntries(Object a, Object b)
	{
		SortableFileNode o1 = null, o2 = null;
		if (a instanceof SortableFileNode) { o1 = (SortableFileNode) a; }
		if (b instanceof SortableFileNode) { o2 = (SortableFileNode) b; }

		if (o1 == null) { return -1; }
		if (o2 == null) { return 1; }

		long key1 = ((SortValue) o1.getData()).getValue();
		long key2 = ((SortValue) o2.getData()).getValue();

		String sortKey1 = o1.getSortKey();
		String sortKey2 = o2.getSortKey();

		if (key1 == key2)
		{
			if (sortKey1.equals(sortKey2))
			{
				return 0;
			}
			return sortKey1.compareTo(sortKey2);
		}
		else if (key1 > key2)
		{
			return 10;
		}
		else
		{
			return -10;
		}
	}

	@Override
	public int hashCode()
	{
		// Hashes only the data, so nodes with equal data but different sort keys share a hash.
		return getData().hashCode();
	}

	public int compareTo(Object o)
	{
		return compareEntries(this, o);
	}

}
