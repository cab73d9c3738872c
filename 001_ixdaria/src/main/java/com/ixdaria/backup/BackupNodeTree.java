/*
 * Forms a lazily loaded tree of BackupNodeInfo nodes. Each tree node wraps one info and keeps its
 * child trees, which are built from the info's children on first load or by splitting
 * slash-separated paths in addPath. Lookups walk down by path and load unexpanded levels as they
 * go. Per-node flags track activity, hiding and two checked states chosen by isWoD, and backup and
 * full-file requests pass through to the wrapped info.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obc.core.ObcRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class BackupNodeTree
{
	private BackupNodeInfo node;

	private ArrayList children;

	/**
	 * Once true, load only recurses into the existing children and does not ask the info again.
	 */
	private boolean expanded;

	/**
	 * Set only by markLoaded; load does not change it.
	 */
	private boolean loaded;

	/**
	 * No constructor and no add method sets this; only setParent does.
	 */
	private BackupNodeTree parent;

	private final NodeFactory pwFactory;

	private boolean active;

	private boolean hidden;

	/**
	 * skipped answers isChecked(false) and finished answers isChecked(true).
	 */
	private boolean skipped;

	private boolean finished;

	private BackupNodeTree(NodeFactory pwFactory, VCenterConnection source)
	{
		this.pwFactory = pwFactory;
		children = new ArrayList();
		expanded = false;
		loaded = false;
		parent = null;
		active = true;
		hidden = false;
		skipped = false;
		finished = false;

		node = new BackupNodeInfo(pwFactory, source, null);
	}

	private BackupNodeTree(NodeFactory pwFactory, BackupEntry entry)
	{
		this.pwFactory = pwFactory;
		children = new ArrayList();
		expanded = false;
		loaded = false;
		parent = null;
		active = true;
		hidden = false;
		skipped = false;
		finished = false;

		node = new BackupNodeInfo(pwFactory, entry, null);
	}

	/**
	 * Path nodes start expanded because their children come from addPath, not from an entry, so
	 * load never queries them.
	 */
	private BackupNodeTree(NodeFactory pwFactory, String path)
	{
		this.pwFactory = pwFactory;
		children = new ArrayList();
		expanded = false;
		loaded = false;
		parent = null;
		active = true;
		hidden = false;
		skipped = false;
		finished = false;

		node = new BackupNodeInfo(pwFactory, path, null);
		expanded = true;
	}

	private BackupNodeTree(NodeFactory pwFactory, BackupNodeInfo node)
	{
		this.pwFactory = pwFactory;
		children = new ArrayList();
		expanded = false;
		loaded = false;
		parent = null;
		active = true;
		hidden = false;
		skipped = false;
		finished = false;

		this.node = node;
		if ("extend".equals(node.getMode()))
		{
			expanded = true;
		}
	}

	/**
	 * Leaves node null; only copy uses this and fills in the fields afterwards.
	 */
	private BackupNodeTree(NodeFactory pwFactory)
	{
		this.pwFactory = pwFactory;
		children = new ArrayList();
		expanded = false;
		loaded = false;
		parent = null;
		active = true;
		hidden = false;
		skipped = false;
		finished = false;
	}

	public BackupNodeInfo getNode()
	{
		return node;
	}
	
	/**
	 * Sorts the live list in place on every call, then returns a snapshot array of it.
	 */
	public BackupNodeTree[] getChildren()
	{
		if (children.size() > 0)
		{
			sortChildren(children);
		}
		
		return (BackupNodeTree[]) children.toArray(new BackupNodeTree[children.size()]);
	}

	protected void sortChildren(ArrayList list)
	{
		Collections.sort(list, new BackupNodeComparator(this));
	}

	/**
	 * An excluded path, matched with equals against getPath, stops this node and its whole
	 * subtree. An unexpanded node creates one child per item, each cast to BackupEntry. With
	 * expandAll, each child is loaded before it is added. The node is marked expanded even when
	 * there are no items, so it is not queried again.
	 */
	private void load(boolean expandAll, ArrayList excludes)
	{
		if (node == null) return;

		for (int i = 0; (excludes != null) && (i < excludes.size()); i++)
		{
			if (node.getPath().equals(excludes.get(i)))
			{
				return;
			}
		}

		if (expanded)
		{
			if (children != null)
			{
				for (BackupNodeTree child : (ArrayList<BackupNodeTree>) children)
				{
					child.load(expandAll, excludes);
				}
			}
		}
		else
		{
			Collection kids = BackupNodeInfo.childrenOf(node);
			if (kids != null)
			{
				for (Iterator it = kids.iterator(); it.hasNext();)
				{
					BackupNodeTree child = new BackupNodeTree(pwFactory, (BackupEntry) it.next());
					if (expandAll)
					{
						child.load(expandAll, excludes);
					}
					children.add(child);
				}
			}
			expanded = true;
		}
	}

	/**
	 * Each node prunes when the target does not contain its own path, and a root's "" always
	 * passes. The test is substring containment, so a node "b" also passes for "a/b" and the
	 * search continues into it.
	 */
	public BackupNodeTree findNode(String path)
	{
		if (node != null)
		{
			if (!path.contains(node.getPath()))
			{
				// not in any parent folder
				return null;
			}

			if (path.equals(node.getPath()))
			{
				// just hit
				return this;
			}
		}

		// An unexpanded node loads one level, with no excludes, before its children are searched.
		if (!expanded)
		{
			load(false, null);
		}

		for (BackupNodeTree child : (ArrayList<BackupNodeTree>) children)
		{
			BackupNodeTree targetNode = child.findNode(path);
			if (targetNode != null)
			{
				return targetNode;
			}
		}
		return null;
	}

	protected void addChild(BackupNodeTree child)
	{
		children.add(child);
	}

	protected BackupNodeTree findChildByPath(String path)
	{
		for (BackupNodeTree child : (ArrayList<BackupNodeTree>) children)
		{
			BackupNodeInfo info = child.node;
			if ((info != null) && (info.getPath().equals(path)))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * For "a/b/c", this finds or creates "a" and then "a/b" as folders, then the leaf "a/b/c".
	 * Each child's path is the full prefix, and matching uses that full path. The entry and
	 * enabled flag are set on the leaf even when it already existed. A path with no "/" puts the
	 * leaf directly under this node.
	 */
	public BackupNodeTree addPath(String path, BackupEntry entry, boolean enabled)
	{
		BackupNodeTree aFolder = this;

		String node = "";
		String remaining = path;
		int m = remaining.indexOf("/");
		while (m >= 0)
		{
			if (node.length() > 0)
			{
				node += "/";
			}
			node += remaining.substring(0, m);
			BackupNodeTree child = aFolder.findChildByPath(node);
			if (child == null)
			{
				child = new BackupNodeTree(pwFactory, node);
				aFolder.addChild(child);
			}
			aFolder = child;

			remaining = remaining.substring(m + 1);
			m = remaining.indexOf("/");
		}

		if (node.length() > 0)
		{
			node += "/";
		}
		node += remaining;
		BackupNodeTree leaf = aFolder.findChildByPath(node);
		if (leaf == null)
		{
			leaf = new BackupNodeTree(pwFactory, node);
			aFolder.addChild(leaf);
		}

		leaf.node.setEntry(entry);
		leaf.node.setEnabled(enabled);

		return leaf;
	}

	public BackupNodeTree getParent()
	{
		return parent;
	}

	public void setParent(BackupNodeTree parent)
	{
		this.parent = parent;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void markLoaded()
	{
		loaded = true;
	}

	public boolean isVmNode()
	{
		if (node != null)
		{
			if (node.getEntry() instanceof VirtualMachineObject)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * False after deactivate, when there is no node, or when the node is not visible to the
	 * config.
	 */
	public boolean isActive(BackupSetInfo config)
	{
		if (!active)
		{
			return false;
		}
		if (node == null || !node.isVisibleTo(config))
		{
			return false;
		}
		return true;
	}

	public void deactivate()
	{
		this.active = false;
	}

	/**
	 * Also true when the wrapped info reports a powered-on VM that is allowed to back up.
	 */
	public boolean isHidden()
	{
		return hidden || ((node != null) && node.isChecked());
	}

	static BackupNodeInfo nodeOf(BackupNodeTree tree)
	{
		return tree.node;
	}

	public void hide()
	{
		this.hidden = true;
	}

	public BackupFile getFullFile(boolean isWoD)
	{
		if (node != null)
		{
			return BackupNodeInfo.fullFileOf(node, isWoD);
		}
		else
		{
			return null;
		}
	}

	public BackupFile backup(VCenterConnection source, String timeTag, boolean isWoD, boolean isVddk, String fileFilter, long minFullKB, int maxFileCnt, int maxFileRatio, BackupSetEvent event, ObcRes res)
	{
		if (node != null)
		{
			return BackupNodeInfo.backupOf(node, source, timeTag, isWoD, isVddk, fileFilter, minFullKB, maxFileCnt, maxFileRatio, event, res);
		}
		else
		{
			return null;
		}
	}

	public boolean hasFile(boolean isWoD)
	{
		if ((node != null) && (node.getFullFile(isWoD) != null))
		{
			return true;
		}
		
		return false;
	}

	public BackupNodeTree findRoot()
	{
		return findChildByPath(VCenterConnection.getVmHiddenPath());
	}

	/**
	 * Returns the sorted children of the hidden-path child and empties that child, or returns null
	 * when there is no such child.
	 */
	public BackupNodeTree[] takeChildrenOfRoot()
	{
		BackupNodeTree root = findRoot();
		if (root != null)
		{
			BackupNodeTree[] folders = root.getChildren();
			root.children.clear();
			return folders;
		}
		return null;
	}

	public void appendChild(BackupNodeTree folder)
	{
		children.add(folder);
	}

	public String getVmId()
	{
		if (isVmNode())
		{
			return ((VirtualMachineObject) node.getEntry()).getUuid();
		}
		return null;
	}

	/**
	 * An inactive node skips its whole subtree. Each node finishes its own disk session before its
	 * children, and an exception stops the walk.
	 */
	public void resolveDisks() throws VddkException
	{
		if (active)
		{
			if (node != null) BackupNodeInfo.finishVmOf(node);

			for (BackupNodeTree child : (ArrayList<BackupNodeTree>) children)
			{
				child.resolveDisks();
			}
		}
	}

	public boolean isChecked(boolean isWoD)
	{
		if (isWoD)
		{
			return finished;
		}
		else
		{
			return skipped;
		}
	}

	public void markChecked(boolean isWoD)
	{
		if (isWoD)
		{
			finished = true;
		}
		else
		{
			skipped = true;
		}
	}
	
	/**
	 * The copy shares its child trees with this one. The parent is replaced by a copy made the
	 * same way, so the copying carries on up to the top.
	 */
	public BackupNodeTree copy()
	{
		BackupNodeTree myCopy = new BackupNodeTree(pwFactory);
		
		if (node != null)
		{
			myCopy.node = node.copy();
		}
		
		for (BackupNodeTree bt: (ArrayList<BackupNodeTree>)children)
		{
			myCopy.children.add(bt);
		}
		
		myCopy.expanded = expanded;
		myCopy.loaded = loaded;
		
		if (parent != null)
		{
			myCopy.parent = parent.copy();
		}
		
		myCopy.active = active;
		myCopy.hidden = hidden;
		myCopy.skipped = skipped;
		myCopy.finished = finished;
		
		return myCopy;
	}

	BackupNodeTree(NodeFactory pwFactory, VCenterConnection source, AccessMarker marker)
	{
		this(pwFactory, source);
	}

	BackupNodeTree(NodeFactory pwFactory, BackupNodeInfo node, AccessMarker marker)
	{
		this(pwFactory, node);
	}

	static void loadOf(BackupNodeTree tree, boolean expandAll, ArrayList excludes)
	{
		tree.load(expandAll, excludes);
	}
}
