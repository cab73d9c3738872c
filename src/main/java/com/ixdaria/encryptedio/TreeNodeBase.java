package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The root of a tree of FileNodeBase nodes. A node without a link starts a chain; a node whose
 * link equals the value of a node in the tree hangs under that node, also when that node is added
 * later. A node whose link matches no node stays a child of the root, so getChildren lists the
 * nodes whose link is broken, in node order.
 */
public class TreeNodeBase
{
	private final ArrayList heads = new ArrayList();

	private final ArrayList children = new ArrayList();

	public void add(FileNodeBase node)
	{
		if (node.getLink() == null)
		{
			heads.add(node);
			adopt(node);
			return;
		}
		FileNodeBase target = null;
		for (int i = 0; target == null && i < heads.size(); i++)
		{
			target = find((FileNodeBase) heads.get(i), node.getLink());
		}
		if (target != null)
		{
			hang(target, node);
			adopt(node);
		}
		else
		{
			children.add(node);
			Collections.sort(children);
		}
	}

	public Collection getChildren()
	{
		return children;
	}

	/** Hangs the children waiting at the root that name the new node under it. */
	private void adopt(FileNodeBase node)
	{
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			FileNodeBase child = (FileNodeBase) it.next();
			FileNodeBase target = find(node, child.getLink());
			if (target != null)
			{
				it.remove();
				hang(target, child);
			}
		}
	}

	private static void hang(FileNodeBase target, FileNodeBase node)
	{
		node.setParent(target);
		ArrayList list = (ArrayList) target.getChildren();
		list.add(node);
		Collections.sort(list);
	}

	private static FileNodeBase find(FileNodeBase node, NodeLink value)
	{
		if (value.equals(node.getData()))
		{
			return node;
		}
		for (Iterator it = node.getChildren().iterator(); it.hasNext();)
		{
			FileNodeBase found = find((FileNodeBase) it.next(), value);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
