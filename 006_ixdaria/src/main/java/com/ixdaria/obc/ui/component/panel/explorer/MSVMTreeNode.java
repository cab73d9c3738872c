/*
 * Lazily builds a virtualization explorer tree. A node backed by a File asks the explorer's
 * dataLoader for its server and VM children. It then adds placeholder nodes for any filter paths
 * not already covered. Each node keeps only the filter paths under its own path, so every level
 * narrows the list. Children of expandable nodes are loaded eagerly, so expanding one File node
 * loads its whole File-backed subtree.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.msvm.MSVMManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.Icon;

public class MSVMTreeNode extends ExplorerTreeNode
{
	/**
	 * A null value means no filter. Otherwise this holds path strings, which filterByPath has
	 * narrowed for File nodes.
	 */
	ArrayList filterPaths = null;

	private final JMSVMTreeExplorer explorer;
	
   public MSVMTreeNode(JMSVMTreeExplorer explorer, Object aUserObject)
   {
      super(aUserObject);
      this.explorer = explorer;
   }
   
   public MSVMTreeNode(JMSVMTreeExplorer explorer, File file, BackupSet fileOps, boolean isRestorable, boolean isVisible)
   {
   	super(file, fileOps, isRestorable, isVisible);
   	this.explorer = explorer;
   }
   
   public MSVMTreeNode(JMSVMTreeExplorer explorer, Object object, BackupSet fileOps, Icon icon, String label, boolean isRestorable, boolean isLeafNode, boolean isVisible, boolean isSymbolicNode, ArrayList filterPaths)
   {
   	super(object, fileOps, icon, label, isRestorable, isLeafNode, isVisible, isSymbolicNode);
   	this.explorer = explorer;
   	this.filterPaths = filterByPath(filterPaths);
   }
   
   /**
    * For a File node, keeps only the String entries that JTreeExplorer.isChildPath accepts against
    * this node's path. Non-String entries are dropped. A node not backed by a File keeps the list
    * unchanged. A null list stays null.
    */
   protected ArrayList filterByPath(ArrayList filterPaths)
   {
   	if (filterPaths == null)
   		return null;
   		
   	if (!(userObject instanceof File))
   		return filterPaths;  // a virtual node
   		
   	ArrayList result = new ArrayList();
   	
   	String parent = ((File)userObject).getPath();
   	for (int i=0; i<filterPaths.size(); i++)
   	{
   		Object item = filterPaths.get(i);
   		if (item instanceof String)
   		{
   			String path = (String)item;
   			if (JTreeExplorer.isChildPath(parent, path))
   				result.add(path);
   		}
   	}
   	
   	return result;
   }
   
   /**
    * Loads only once, and only for File-backed nodes; otherwise it returns false. The loop casts
    * every child to MSVMTreeNode, which holds because the add methods here create only that type.
    * The loop recurses into expandable children. loaded is set after the recursion, so a failure
    * part way leaves the node to be loaded again.
    */
   public boolean loadChildren()
   {
   	if (!loaded && userObject != null && userObject instanceof File)
      {
	      removeAllChildren();
         
	      populateChildren();
	                
	      Enumeration e = children();
	      while (e.hasMoreElements())
	      {
	         MSVMTreeNode node = (MSVMTreeNode)e.nextElement();
	         if (node.isExpandable())
	         	node.loadChildren();
	      }
	      loaded = true;
         return true;
      }
   	return false;
   }

   /**
    * Strips the first "Microsoft Windows Virtualization" from the path and any leading separator
    * before the loader lookup. On Windows, "Microsoft Windows Virtualization\Host1" becomes
    * "\Host1" and then "Host1".
    */
   protected void populateChildren()
   {
      String parentPath = ((File)userObject).getPath();
      String path = com.ixdaria.afc.util.StringUtil.replace(parentPath, "Microsoft Windows Virtualization", "", 1);
      if (path.startsWith(File.separator))
      	path = path.substring(1);
  		ArrayList grandChildapths = new ArrayList();
  		
  		if (!(userObject instanceof ExplorerItem) )  // virtual node?
  		{
			Collection nodes = null;
			try
			{
				// On MSVMExpt the message is shown and nodes stays null, so only filter-path
				// children are added.
				nodes = explorer.dataLoader.getChildNodes(path);
			}
			catch (MSVMExpt e)
			{
				com.ixdaria.obc.ui.MessageDialog.show(JMSVMTreeExplorer.getOwner(explorer), e.getMessage());
			}

			if (nodes != null) // show next level child nodes
			{
				for (MSVMManager.Node node : (Collection<MSVMManager.Node>) nodes)
				{
	            addVirtualMachineNode(node);
	            // Records the full path of each loader child so that a matching filter path does
	            // not add a second node for it.
	            grandChildapths.add(new StringBuffer().append(parentPath).append(File.separator).append(node.getName()).toString());
	         }
			}
		}
  		
  		if (filterPaths != null)
  		{
			for (int i = 0; i < filterPaths.size(); i++)
			{
				Object item = filterPaths.get(i);
				if (item instanceof String)
				{
					String fullPath = (String) item;
					// Cuts a filter path to one level below this node. With parent "R\S" of length
					// 3, the search for "R\S\D\x" starts at index 4, finds "\" at 5, and yields
					// "R\S\D". This assumes the path lies under the parent.
					int loc = fullPath.indexOf(File.separator, parentPath.length() + 1);
					if (loc >= 0)
					{
						fullPath = fullPath.substring(0, loc);
					}

					if (!grandChildapths.contains(fullPath))
					{ // skip redundant paths to be added
						addPathNode(fullPath);
						grandChildapths.add(fullPath);
					}
				}
			}
		}
   }
   
   /**
    * Paths with at most two components become expandable server-level nodes that are not symbolic.
    * Deeper paths become non-expandable database-level nodes. The arguments are positional:
    * isExpandable fills the isRestorable slot, isSymbolicNode fills the isLeafNode slot, and the
    * symbolic flag itself is false.
    */
   protected void addPathNode(String nodePath)
	{
      String[] comps = com.ixdaria.afc.util.StringUtil.split(nodePath, File.separator);
      Icon icon = null;
      boolean isExpandable = true, isSymbolicNode = true;
      if (comps.length <= 2)
      { // server level
      	icon = JMSVMTreeExplorer.serverIcon;
      	isSymbolicNode = false; 
      }
      else
      { // database level
      	icon = JMSVMTreeExplorer.databaseIcon;
      	isExpandable = false;
      }
      add(new MSVMTreeNode(explorer, new ExplorerItem(nodePath, isExpandable), fileOps, 
      	icon,
      	FileOps.getFileName(nodePath), 
      	isExpandable, isSymbolicNode, isVisible(), 
      	false, filterPaths));
	}

   /**
    * Only SERVER_TYPE and VM_TYPE entries produce a node; a null tracker or any other type adds
    * nothing. Servers are not restorable and VMs are not expandable. The child's File is the
    * tracker name under this node's File, and its label is getDisplay(). As in addPathNode, the
    * flags are passed positionally into the isRestorable and isLeafNode slots.
    */
   protected void addVirtualMachineNode(MSVMManager.Node tracker)
   {
   	if (tracker == null) return;

   	Icon icon = null;
      boolean isExpandable = true;
      boolean isRestorable = true;
      
      String type = tracker.getType();
      if ("SERVER_TYPE".equals(type))
      {
      	icon = JMSVMTreeExplorer.serverIcon;
      	isRestorable = false;
      }
      else if ("VM_TYPE".equals(type))
      {
      	icon = JMSVMTreeExplorer.databaseIcon;
      	isExpandable = false;
      }
      else
      {
      	return;
      }

      add(new MSVMTreeNode(this.explorer, new File((File)(this.userObject), tracker.getName()), fileOps,
                icon,
      	tracker.getDisplay(),
      	isExpandable, isRestorable, isVisible(), false, filterPaths));
   }
   
   /**
    * A File object gets the File constructor with this node's visibility; anything else gets the
    * bare constructor.
    */
   protected ExplorerTreeNode createChild(Object aUserObject, boolean isRestorable)
   {
   	if (aUserObject instanceof File)
   		return new MSVMTreeNode(this.explorer, (File)aUserObject, fileOps, isRestorable, isVisible());
   	else
   		return new MSVMTreeNode(this.explorer, aUserObject);
   }
   
}
