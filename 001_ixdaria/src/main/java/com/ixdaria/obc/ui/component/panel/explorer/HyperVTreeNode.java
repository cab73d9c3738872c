/*
 * Lazily built tree node for a live Hyper-V hierarchy of server info, cluster or server nodes, VMs
 * and VM files. loadItems fetches this node's children once from the explorer's manager by
 * selection path. loadChildren then adds entries for preset item paths not already covered and
 * turns each MSVMManager.Node into a child HyperVTreeNode. Each child receives only the preset
 * paths lying below its own path, so those paths are handed down level by level.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager$ClusterNode;
import com.ixdaria.afc.microsoft.MSVMManager.Node;
import com.ixdaria.afc.microsoft.MSVMManager$ServerNode;
import com.ixdaria.afc.microsoft.MSVMManager$VMNode;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.ui.ActionHandler;

import java.util.ArrayList;

import javax.swing.Icon;

public class HyperVTreeNode extends BaseExplorerNode
{
	private final JMSVMTreeExplorer explorer;

	/**
	 * Children fetched by loadItems plus any built from itemPaths; null until something is found.
	 */
	protected ArrayList items = null;

	/**
	 * Preset paths at or below this node, or null; set by the constructor.
	 */
	protected ArrayList itemPaths = null;

	public HyperVTreeNode(JMSVMTreeExplorer explorer, Object oUserObject_, BackupSetInfo oBkSetEntry_, Icon oIcon_, String sNodeText_, boolean bIsLocal_, boolean bIsLeaf_, boolean bIsSelectable_, boolean bIsSetChildsImmediately_, ArrayList paths_)
	{
		super(oUserObject_, oBkSetEntry_, oIcon_, sNodeText_, bIsLocal_, bIsLeaf_, bIsSelectable_, bIsSetChildsImmediately_);
		this.explorer = explorer;
		itemPaths = paths_;
	}

	protected Object createChildFromPath(String path_)
	{
		if (path_ == null || path_.length() == 0)
			return null;

		String sPath = getPath();
		if (!path_.startsWith(sPath))
			return null;

		// The number of path segments picks the entry kind. Server info needs 2 and segment 1
		// names the child, a cluster or server node needs 3 and segment 2 becomes a VM, and a VM
		// node needs 4 and segment 3 becomes a VM file. Anything shorter yields null.
		String[] aNames = StringUtil.split(path_, MSVMManager.Node.PATH_SEPARATOR);
		if (userObject instanceof HyperVServerInfo && aNames.length >= 2)
		{
			if ("Microsoft Hyper-V Server R2 (Failover Cluster)".equals(((HyperVServerInfo) userObject).getProductName()))
				return new ClusterEntry(explorer, aNames[1]);
			else
				return new ServerEntry(explorer, aNames[1]);
		}
		if ((userObject instanceof MSVMManager$ClusterNode || userObject instanceof MSVMManager$ServerNode) && aNames.length >= 3)
		{
			return new VMEntry(explorer, sPath, aNames[2]);
		}
		if (userObject instanceof MSVMManager$VMNode && aNames.length >= 4)
		{
			return new VMFileEntry(explorer, sPath, aNames[3], false);
		}
		return null;
	}

	protected BaseExplorerNode createChildNode(Object oChild_, boolean bIsSetChildsImmediately_)
	{
		if (oChild_ != null && oChild_ instanceof MSVMManager.Node)
		{
			MSVMManager.Node oChild = (MSVMManager.Node) oChild_;

			Icon icon = JMSVMTreeExplorer.getNodeIcon(oChild.getType(), backupSetInfo != null ? backupSetInfo.getVersion() : "");
			String nodeName = oChild.getName();
			boolean bIsLeaf = !(oChild instanceof MSVMManager$ClusterNode || oChild instanceof MSVMManager$ServerNode);
			ArrayList paths = getChildPaths(oChild);
			// Cluster and server children are not leaves; the child's icon depends on its type and
			// the backup set version ("" when there is none).
			return new HyperVTreeNode(explorer, oChild_, backupSetInfo, icon, nodeName, bIsSetChildsImmediately_, bIsLeaf, isSelectable(), bIsSetChildsImmediately_, paths);
		}
		return null;
	}

	public int getItemCount()
	{
		loadItems();
		if (items == null)
			return 0;
		else
			return items.size();
	}

	protected ArrayList getChildPaths(MSVMManager.Node oChild_)
	{
		// Only paths strictly below the child are kept. With child path P, P itself is skipped and
		// P plus the separator plus a name is kept. A sibling such as P2 is dropped because the
		// separator is required. Type F children and empty matches get null.
		if (oChild_ == null || "F".equals(oChild_.getType()))
			return null;

		ArrayList childPaths = new ArrayList();
		if (itemPaths != null && itemPaths.size() > 0)
		{
			String sNodePath = getNodePath(oChild_);
			for (int i = 0, m = itemPaths.size(); i < m; i++)
			{
				String sItemPath = itemPaths.get(i).toString();
				if (sItemPath.equals(sNodePath))
					continue;
				else if (sItemPath.startsWith(sNodePath + MSVMManager.Node.PATH_SEPARATOR))
					childPaths.add(sItemPath);
			}
		}
		return (childPaths.size() > 0) ? childPaths : null;
	}

	protected String getPath()
	{
		return getNodePath(userObject);
	}

	protected String getNodePath(Object oNode_)
	{
		if (oNode_ != null && oNode_ instanceof MSVMManager.Node)
			return ((MSVMManager.Node) oNode_).getSelectionPath();

		return null;
	}

	protected void loadChildren()
	{
		// Ensures loadItems has run before the preset paths are compared against the fetched
		// items.
		getItemCount();
		// try to create nodes from the given item paths
		if (itemPaths != null && itemPaths.size() > 0)
		{
			for (int i = 0, m = itemPaths.size(); i < m; i++)
			{
				String itemPath = itemPaths.get(i).toString();
				if (isPathInItemList(itemPath)) // skip creating node if the path is the child path of an item
					continue;
				Object child = createChildFromPath(itemPath);
				if (child != null)
				{
					if (items == null)
						items = new ArrayList();

					items.add(child);
				}
			}

		}
		if (items != null && items.size() > 0)
		{
			for (int i = 0, m = items.size(); i < m; i++)
			{
				Object vi = items.get(i);

				if (vi instanceof MSVMManager.Node)
				{
					MSVMManager.Node node = (MSVMManager.Node) vi;

					// Non-F nodes are created with their children set immediately.
					boolean isLeafVMCloud = !"F".equals(node.getType());

					BaseExplorerNode child = createChildNode(node, isLeafVMCloud);

					if (child != null)
					{
						add(child);
					}
				}
			}
		}

		return;
	}

	protected boolean isPathInItemList(String sPath_)
	{
		if (sPath_ == null)
			throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");

		// A null path is rejected above; a path counts as covered when it equals an item's path or
		// lies beneath it.
		if (items == null)
			return false;

		for (int i = 0; i < items.size(); i++)
			if (sPath_.equals(getNodePath(items.get(i))) || sPath_.startsWith(getNodePath(items.get(i)) + MSVMManager.Node.PATH_SEPARATOR))
				return true;

		return false;
	}

	protected synchronized void loadItems()
	{
		// Runs at most once: loaded is set even after a failed fetch, whose message is shown to
		// the user instead of being thrown, so a failed load is not retried.
		if (loaded)
			return;

		String sParent = getPath();

		if (sParent != null && !JMSVMTreeExplorer.isLeafObject(userObject))
		{
			try
			{
				ArrayList items_ = explorer.manager.getChildNodes(sParent);
				if (items_ != null)
				{
					items = new ArrayList(items_);
				}
			}
			catch (MSVMExpt e)
			{
				ActionHandler.showInfo(JMSVMTreeExplorer.getOwner(explorer), e.getMessage());
			}
		}
		loaded = true;
		return;
	}
}
