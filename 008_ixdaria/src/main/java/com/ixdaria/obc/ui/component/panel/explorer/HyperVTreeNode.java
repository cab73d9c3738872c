/*
 * A lazily built Hyper-V tree node. fetchItems asks the manager once for the children at this
 * node's path, and loadChildCount reports them. loadChildren adds placeholder nodes for saved item
 * paths not already covered, then wraps each manager node in a new HyperVTreeNode. Each child
 * receives only the saved paths below it, so deep saved paths are built level by level even when
 * the manager returns nothing. The children list and the inherited loaded flag are shared between
 * these steps.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.EntryFilter;
import com.ixdaria.obc.ui.MessageDialogs;

import java.util.ArrayList;

import javax.swing.Icon;

public class HyperVTreeNode extends ExplorerTreeNode
{
	private final JMSVMTreeExplorer explorer;
	
	protected ArrayList children = null;
	protected ArrayList itemPaths = null;
	
	public HyperVTreeNode(JMSVMTreeExplorer explorer, Object userObject, EntryFilter entryFilter, Icon icon, String path, boolean hasChildren, boolean selectable, boolean isBranch, boolean isExpand, ArrayList itemPaths)
	{
		super(userObject, entryFilter, icon, path, hasChildren, selectable, isBranch, isExpand);
		
		this.explorer = explorer;
		this.itemPaths = itemPaths;
	}
	
	/**
	 * Builds a placeholder child from a saved path by depth. At the root, segment 1 becomes a
	 * cluster or server node; at a cluster or server, segment 2 becomes a VM; at a VM, segment 3
	 * becomes a VM child. It returns null for an empty path, a path outside this node, or too few
	 * segments.
	 */
	protected Object getChildForPath(String sPath)
	{
		if(sPath != null && sPath.length() != 0)
		{
			String ownPath = getOwnPath();
			if(!sPath.startsWith(ownPath))
			{
				return null;
			}
			
			String[] pathArray = StringUtil.split(sPath, MSVMManager.Node.PATH_SEPARATOR);
			
			if(userObject instanceof HyperVRootNode)
			{
				if(pathArray.length >= 2)
				{
					// Only this exact root name produces cluster nodes; any other root name
					// produces server nodes.
					if("Microsoft Hyper-V Server R2 (Failover Cluster)".equals(((HyperVRootNode)userObject).getServerName()))
					{
						return new HyperVClusterNode(explorer, pathArray[1]);
					}
					else
					{
						return new HyperVServerNode(explorer, pathArray[1]);
					}
				}
			}
			else if((userObject instanceof MSVMManager.ClusterNode || userObject instanceof MSVMManager.ServerNode) && pathArray.length >= 3)
			{
				return new VirtualMachineNode(explorer, ownPath, pathArray[2]);
			}
			else if(userObject instanceof MSVMManager.VMNode && pathArray.length >= 4)
			{
				return new VMChildNode(explorer, ownPath, pathArray[3], false);
			}
		}
		
		return null;
	}
	
	protected ExplorerTreeNode createChildNode(Object childObject, boolean isBranch)
	{
		if(childObject != null && childObject instanceof MSVMManager.Node)
		{
			MSVMManager.Node node = (MSVMManager.Node)childObject;
			
			Icon icon = JMSVMTreeExplorer.getNodeIcon(node.getType(), entryFilter != null ? entryFilter.getVersion(): "");
			String childPath = node.getName();
			boolean selectable = true;
			
			// Cluster and server nodes can be expanded but not selected; every other node type
			// stays selectable.
			if(node instanceof MSVMManager.ClusterNode || node instanceof MSVMManager.ServerNode)
			{
				selectable = false;
			}
			
			ArrayList childPaths = getChildPaths(node);
			
			return new HyperVTreeNode(explorer, childObject, entryFilter, icon, childPath, isBranch, selectable, isBranch(), isBranch, childPaths);
		}
		
		return null;
	}
	
	public int loadChildCount()
	{
		fetchItems();
		if(children == null)
		{
			return 0;
		}
		else
		{
			return children.size();
		}
	}
	
	protected ArrayList getChildPaths(MSVMManager.Node node)
	{
		// Type "F" nodes are leaves, so they get no saved paths.
		if(node == null || "F".equals(node.getType()))
		{
			return null;
		}
		
		ArrayList existChildPaths = new ArrayList();
		
		if(itemPaths != null && itemPaths.size() > 0)
		{
			String ownPath = getPathOf(node);
			for(int i = 0; i < itemPaths.size(); i++)
			{
				String path = itemPaths.get(i).toString();
				// The separator must follow ownPath, so for own path "a/b" (with "/" as the
				// separator) a path "a/bc" is not counted as a child.
				if(!path.equals(ownPath) && path.startsWith(ownPath + MSVMManager.Node.PATH_SEPARATOR))
				{
					existChildPaths.add(path);
				}
			}
		}
		
		// Returns null instead of an empty list, which the new child stores as its itemPaths.
		return existChildPaths.size() > 0 ? existChildPaths : null;
	}
	
	protected String getOwnPath()
	{
		return getPathOf(userObject);
	}
	
	protected String getPathOf(Object obj)
	{
		if(obj != null && obj instanceof MSVMManager.Node)
		{
			return ((MSVMManager.Node)obj).getSelectionPath();
		}
		return null;
	}
	
	protected void loadChildren()
	{
		// Runs the fetch first so that saved paths are merged with the manager's children, not
		// instead of them.
		loadChildCount();
		
		if(itemPaths != null && itemPaths.size() > 0)
		{
			for(int i = 0; i < itemPaths.size(); i++)
			{
				String itemPath = itemPaths.get(i).toString();
				// Skips a saved path when a fetched child equals it or contains it, so a VM the
				// manager already returned is not added twice.
				if(!isPathInItemList(itemPath))
				{
					Object itemObject = getChildForPath(itemPath);
					if(itemObject != null)
					{
						if(children == null)
						{
							children = new ArrayList();
						}
						
						children.add(itemObject);
					}
				}
			}
		}
		
		if(children != null && children.size() > 0)
		{
			for(int i = 0; i < children.size(); i++)
			{
				Object childObject = children.get(i);
				
				if(childObject instanceof MSVMManager.Node)
				{
					MSVMManager.Node childNode = (MSVMManager.Node)childObject;
					// Type "F" children are created as leaves; all others as branches.
					ExplorerTreeNode child = createChildNode(childNode, !"F".equals(childNode.getType()));
					if(child != null)
					{
						add(child);
					}
				}
			}
		}
	}
	
	protected boolean isPathInItemList(String sPath)
	{
		if(sPath == null)
		{
			throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");
		}
		
		if(children == null)
		{
			return false;
		}
		
		for(int i = 0; i < children.size(); i++)
		{
			String path = getPathOf(children.get(i));
			// A match is an exact path or any path below the child's path.
			if(sPath.equals(path) || sPath.startsWith(path + MSVMManager.Node.PATH_SEPARATOR))
			{
				return true;
			}
		}
		return false;
	}
	
	// Fetches the child items once from the manager
	protected synchronized void fetchItems()
	{
		if(loaded)
		{
			return;
		}
		
		// Leaf objects are never queried. Loaded is set even on error or for leaves, so the fetch
		// is not retried.
		String selectPath = getOwnPath();
		if(selectPath != null && !JMSVMTreeExplorer.isLeafObject(userObject))
		{
			try
			{
				ArrayList items = explorer.msvmManager.getChildNodes(selectPath);
				if(items != null)
				{
					children = new ArrayList(items);
				}
			}
			catch(MSVMExpt e)
			{
				// On failure an error dialog is shown, children stays null, and the count is 0.
				MessageDialogs.showErrorMessage(JMSVMTreeExplorer.getDialogOwner(explorer), e.getMessage());
			}
		}
		
		loaded = true;
	}
}
