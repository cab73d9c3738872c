package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A folder of the restore tree; its children are the entries FileListHandler adds in list order.
 */
public class RestoreNode
{
	private String path = "";

	private List children = new ArrayList();

	public String getPath()
	{
		return path;
	}

	public void addChild(RestoreResponseHandlerBase child)
	{
		children.add(child);
	}

	public Iterator childIterator()
	{
		return children.iterator();
	}
}
