package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A node of a TreeNodeBase: its own value, the value of the node it hangs under (null for a node
 * that starts a chain), its parent and its children. Subclasses give the order.
 */
public abstract class FileNodeBase implements Comparable
{
	private NodeLink data;

	private NodeLink link;

	private FileNodeBase parent;

	private final ArrayList children = new ArrayList();

	private boolean flag;

	public FileNodeBase()
	{
	}

	public FileNodeBase(NodeLink data, NodeLink link, FileNodeBase parent, Collection children, boolean flag)
	{
		this.data = data;
		this.link = link;
		this.parent = parent;
		if (children != null)
		{
			this.children.addAll(children);
		}
		this.flag = flag;
	}

	public abstract FileNodeBase copy();

	public NodeLink getData()
	{
		return data;
	}

	public NodeLink getLink()
	{
		return link;
	}

	public FileNodeBase getParent()
	{
		return parent;
	}

	void setParent(FileNodeBase parent)
	{
		this.parent = parent;
	}

	/** The nodes hanging under this one, in their order; the list is live. */
	public Collection getChildren()
	{
		return children;
	}
}
