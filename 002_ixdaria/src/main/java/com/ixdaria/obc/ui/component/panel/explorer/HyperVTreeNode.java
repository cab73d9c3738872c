package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
*	<p>Node representing a container, essentially a nonleaf node in the tree</p>  
*/
public class HyperVTreeNode extends ExplorerNode2 
{
	/**
	 *	<p>Child items of this node</p>  
	 */
	protected ArrayList children = null;
	/**
	 * {@link String} list of child paths
	 */
	protected ArrayList pathList = null;

	private final JMSVMTreeExplorer explorer;

	/**
	 * Constructor
	 * @param explorer Explorer
	 * @param sUserObject User object of the node
	 * @param bs A BackupSet
	 * @param icon Icon
	 * @param nodeName Name
	 * @param bFilesLoaded To load children or not
	 * @param bFirstPage first page or not
	 * @param bActivateTheLeafNode To activate the leaf node
	 * @param leafEnabled Whether leaf nodes are enabled
	 * @param pathList {@link String} list of child paths under this node
	 */
	public HyperVTreeNode(JMSVMTreeExplorer explorer, Object sUserObject, BackupSet bs,
			Icon icon, String nodeName, boolean bFilesLoaded, boolean bFirstPage,
			boolean bActivateTheLeafNode, boolean leafEnabled, ArrayList pathList) 
	{
		super(sUserObject, bs, icon, nodeName, bFilesLoaded, bFirstPage, bActivateTheLeafNode, leafEnabled);
		this.explorer = explorer;
		this.pathList = pathList;
	}
	
	/**
	 * Builds the node one level below this one from a full path. Token 1 names the cluster or
	 * server, 2 the VM, 3 the file. Returns null for an empty path, a path outside this node, too
	 * few tokens or any other user object type.
	 */
	protected Object createChildFromPath(String fullpath)
	{
		if (fullpath == null || fullpath.length() == 0) return null;
		String rootpath = getFilePath();
		if (!fullpath.startsWith(rootpath)) return null;
		String[] nodes = null;
		nodes = StringUtil.tokenize(fullpath, MSVMManager.Node.separator);

		// The root's label alone decides between cluster and server children.
		if (userObject instanceof RootTreeNode && nodes.length >= 2) {
			RootTreeNode rtn = (RootTreeNode)userObject;
			// Act depends on the node type - here we assume this rtn refers only to a cluster node
			// or a server node
			return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(rtn.getLabel()) ? new ClusterTreeNode(explorer, nodes[1]) : 
																			   new ServerTreeNode(explorer, nodes[1]);
		}
		else if (userObject instanceof MSVMManager.ClusterNode || userObject instanceof MSVMManager.ServerNode) {
				if (nodes.length >= 3) return new VmTreeNode(explorer, rootpath, nodes[2]);
		}
		else if (userObject instanceof MSVMManager.VMNode) {
			if (nodes.length >= 4) return new VmFileTreeNode(explorer, rootpath, nodes[3], false);
		}
			
		return null;
	}
	
	protected ExplorerNode2 createChild(Object sUserObject, boolean bFilesLoaded)
	{
		if (sUserObject == null || !(sUserObject instanceof MSVMManager.Node)) {
			return null;
		}
		
		MSVMManager.Node n = (MSVMManager.Node)sUserObject;
		Icon icon = JMSVMTreeExplorer.getIcon(n.getType(), provider != null ? provider.getType() : "");
			
		String nodeName = n.getName();
		// Cluster and server nodes are created with firstPage false, all other nodes with true.
		boolean bFirstPage = !(n instanceof MSVMManager.ClusterNode || n instanceof MSVMManager.ServerNode);
		// Each child receives only the paths under it, so the list narrows at every level.
		ArrayList paths = buildChildPaths(n);
		return new HyperVTreeNode(explorer, sUserObject, provider, icon, nodeName, bFilesLoaded, bFirstPage, getLeafEnabled(), bFilesLoaded, paths);
	}
		
	/**
	 * Return this node's real children count
	 * 
	 * @return This real children count
	 */
	public int getFileCount()
	{
		// Loads first, so the count covers listed children. It is 0 when nothing was listed or
		// listing failed.
		loadFiles();
		if (children == null) return 0;
		return children.size();					
	}
	
	/**
	 * A path equal to the parent's own path is skipped, and any path below it is kept.
	 * "F" nodes and empty results give null, never an empty list.
	 */
	protected ArrayList buildChildPaths(MSVMManager.Node parent)
	{
		// no children anyway, so return null
		if (parent == null || "F".equals(parent.getType())) 
				return null;
		ArrayList ret = new ArrayList();
		if (pathList != null && pathList.size() > 0) {
			String parentpath = getPathOf(parent);
			for(int i = 0;i < pathList.size() ;i++) {
				String item = pathList.get(i).toString();
				if (item.equals(parentpath)) continue;
				if (item.startsWith(parentpath + MSVMManager.Node.separator))
					ret.add(item);
			}
		}
		return ret.size() > 0 ? ret : null;
	}
	
	protected String getFilePath()
	{
		return getPathOf(userObject);
	}
	
	/**
	 * Utility to get the path of an item derived from MSVMManager.Node
	 * @param o An object of MSVMManager.Node
	 */
	protected String getPathOf(Object o)
	{
		return (o != null && o instanceof MSVMManager.Node) ? ((MSVMManager.Node)o).getSelectionPath() : null;
	}
	
	/**
	 * Adds the child nodes
	 */
	protected void populate()
	{
		// Listed children must be loaded first, so that paths already covered by one of them are
		// skipped and not added twice.
		getFileCount();
		
		// here we just want to compose the children nodes based on childpaths
		Object o = null;
		
		if (pathList != null && pathList.size() > 0) {
			for (int i = 0; i < pathList.size(); i++) {
				String path = pathList.get(i).toString();
				if(!isPathInList(path)){
					o = createChildFromPath(path);
					if (o != null) {
						if (children == null) children = new ArrayList();
						children.add(o);
					}
				}
			}
		}

		if (children == null || children.size() <= 0) {
			return;
		}

		for (int i = 0; i < children.size(); i++) {
			o = children.get(i);
			// Only MSVMManager.Node children become tree nodes. Every type except "F" is created
			// with filesLoaded true.
			if (o instanceof MSVMManager.Node) {
				MSVMManager.Node n = (MSVMManager.Node)o;
				ExplorerNode2 et = createChild(n, !"F".equals(n.getType()));
				if (et != null) {
					add(et);
				}
			}
		}
	}
		
	/**
	 * True when path starts with a loaded child's path, i.e. it is that child or lies beneath it.
	 * A null path throws.
	 */
	protected boolean isPathInList(String path)
	{
		if (path == null)
			throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");
		if (children == null) return false;
	
		String itemPath = null;
		for (int i = 0; i < children.size(); i++) {
			itemPath = getPathOf(children.get(i));
			if (path.equals(itemPath) || path.startsWith(itemPath + MSVMManager.Node.separator)) 
				return true;
		}
		return false;
	}
	
	/**
	 * Gets all child files and directories 
	 */
	protected synchronized void loadFiles() 
	{			
		// Runs at most once per node.
		if (filesLoaded) return;
		
		String path = getFilePath();
		
		if (path != null && !JMSVMTreeExplorer.isNodeType(userObject)) 
		{
			try {
				Collection dirs = explorer.explorerModel.listVmNodes(path);
				if (dirs != null)
					children = new ArrayList(dirs);
			}
			catch (MSVMExpt me) {
				Dialogs.showMessage(JMSVMTreeExplorer.getOwner(explorer), me.getMessage()); // show the error message
			}
		}
		// The flag is set even after a failure or a skipped listing, so an error is shown once and
		// not retried.
		filesLoaded = true;
	}
}
