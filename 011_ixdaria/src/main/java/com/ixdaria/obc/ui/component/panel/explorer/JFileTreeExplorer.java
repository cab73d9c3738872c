package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.NativeShell;
import com.ixdaria.afc.util.SortUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.UiContext;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <b>The main file/folder explorer which is a JTree extended class.</b>
 * <p>
 * This JTree component renders all folders under the root nodes.
 * <p>
 */
public class JFileTreeExplorer extends JTreeExplorer
{
	/**
	 * Cached shell folder path used by isNetworkShareAvailable. It stays null, and is looked up
	 * again on the next call, while no native shell is available. An empty result is cached too,
	 * so later calls keep returning false.
	 */
	private static String windowsShellFolderPath = null;

	/**
	 *  Debug flag used for this explorer.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer.debug"));

	/**
	 * Constructs a file explorer Object of type JTree
	 */
	public JFileTreeExplorer()
	{
		super();

		// Any failure while setting up the renderer is printed and swallowed, so construction
		// still completes.
		try
		{
		    setupTree();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Setup the tree.
	 *
	 */
	private void setupTree() 
	{
		// The invisible root only groups the top-level nodes. Its children appear as the visible
		// roots.
		this.jExplorerTree.setRootVisible(false);
		jExplorerTree.setCellRenderer(new JFileTreeExplorer$FileExplorerTreeCellRenderer(this));
	}
	
	/**
	 * Creates the root nodes for the explorer tree.
	 *
	 * @return The root node for the explorer tree.
	 */
	protected ExplorerNode2 buildRootNode() 
	{
		// Windows builds a My Computer node plus extra drive nodes. Other platforms list the file
		// system roots directly.
		if (AppFlags.IS_WINDOWS)
		{
	    	return buildDriveTree();
		}
		
		FileTreeNode node  = new FileTreeNode();		

        File[] roots = IconFactory.getFileSystemView().getRoots();

        // Configured additional and backup paths are merged in, so a root appears for them even if
        // FileSystemView does not list it.
        ArrayList additionalPaths = new ArrayList();
        additionalPaths.addAll(pathCollector.getAdditionalPaths());
        additionalPaths.addAll(pathCollector.getBackupPaths());
        roots = mergeFileRoots(roots, additionalPaths);

        if (roots != null)
        {
        	SortUtil.sort(roots);

        	for (int rootIndex = 0; rootIndex < roots.length; rootIndex++)
            {
            	String path = roots[rootIndex].getPath();
            	String customDesc = null;

            	Icon icon = null;
                // Roots added by mergeFileRoots may have no real icon, so they use the icon of
                // "/".
                if (roots[rootIndex] instanceof LibraryAwareFile)
                {
                    icon = IconFactory.getPathIcon("/");
                }
                else 
                {
                    icon = IconFactory.getFileIcon(roots[rootIndex]);                	
                }
                
                FileTreeNode n = new FileTreeNode(roots[rootIndex], pathCollector, icon, path, true, true, isShowFiles(), true);

    			// The placeholder child makes each root show as expandable before its folder is
    			// listed.
    			n.addLazyChild();

                node.add(n);
            }
        }

        return node;
    }

    /**
     * Returns an ArrayList containing the additional and backup paths which start with
     * the given path. The comparison is case sensitive.
     */
    private ArrayList getMatchingPaths(String path)
    {
    	// Prefix match only. With "/" this selects every path starting with a slash.
    	ArrayList result = new ArrayList();

    	ArrayList additionalPath = pathCollector.getAdditionalPaths();
    	for (int i = 0; i < additionalPath.size(); i++)
    	{
    		String entry = (String) additionalPath.get(i);

    		if (entry.startsWith(path))
    			result.add(entry);
    	}

    	ArrayList backupPath = pathCollector.getBackupPaths();
    	for (int i = 0; i < backupPath.size(); i++)
    	{
    		String entry = (String) backupPath.get(i);

    		if (entry.startsWith(path))
    			result.add(entry);
    	}

    	return result;
    }

    /**
     * Returns an ArrayList containing the additional and backup paths which do not start with
     * the given path. The comparison is case sensitive.
     */
    private ArrayList getNonMatchingPaths(String path)
    {
    	ArrayList result = new ArrayList();

    	ArrayList additionalPath = pathCollector.getAdditionalPaths();
    	for (int i = 0; i < additionalPath.size(); i++)
    	{
    		String entry = (String) additionalPath.get(i);

    		if (!entry.startsWith(path))
    			result.add(entry);
    	}

    	ArrayList backupPath = pathCollector.getBackupPaths();
    	for (int i = 0; i < backupPath.size(); i++)
    	{
    		String entry = (String) backupPath.get(i);

    		if (!entry.startsWith(path))
    			result.add(entry);
    	}

    	return result;
    }

    private ExplorerNode2 buildDriveTree()
    {
    	FileTreeNode rootNode = new FileTreeNode();

    	FileTreeNode myComputerNode = null;
    	File[] myComputerSoleChildren = null;

    	ArrayList driveRootNodes = new ArrayList();

        File roots[] = IconFactory.getFileSystemView().getRoots();

        // The property is compared as a string against "1.4".
        if (System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0)
        {
	        // JRE 1.4 -- use FileSystemView to get the references to the entries
        	// so we can distinguish network entries under "My Network Places" from the local drive entries
	        if (roots != null && roots.length > 0)
	        {
	        	// This is a static flag on FileTreeNode, so it affects every FileTreeNode, not
	        	// just this tree.
	        	FileTreeNode.useFileSystemView = true;

	        	File[] entries = ExplorerNode2.listFilesOrLibrary(roots[0]);
	        	if (entries != null && entries.length > 0)
	        	{
	        		for (int i = 0; i < entries.length; i++)
	        		{
	        			if (FileTreeNode.isFileSystemFile(entries[i]))
	        				continue;

	        			File[] children = ExplorerNode2.listFilesOrLibrary(entries[i]);

	        			// The entry whose children include a drive root such as "C:\" becomes My
	        			// Computer. If several entries qualify, a later one replaces an earlier
	        			// one.
	        			if (containsDriveRoot(children))
	        			{
	    	    			// create one node representing the My Computer node
	        				myComputerNode = new FileTreeNode(entries[i], pathCollector, IconFactory.getShellFolderIcon(entries[i]), IconFactory.getDisplayName(entries[i]), true, false, isShowFiles(), false);
	        				myComputerSoleChildren = children;
	        			}
	        			else
	        			{
	        				FileTreeNode driveRootNode = new FileTreeNode(entries[i], pathCollector, IconFactory.getShellFolderIcon(entries[i]), IconFactory.getDisplayName(entries[i]), true, false, isShowFiles(), true);

	        				if (children != null && children.length > 0)
	        					driveRootNode.addLazyChild();

	        				driveRootNodes.add(driveRootNode);
	        			}
	        		}
	        	}
	        }
        }

        // add a "/" root node for the paths which start with "/"
		ArrayList specialRootPath = getMatchingPaths("/");
        if (specialRootPath.size() > 0)
        {
        	File specialRoot = new LibraryAwareFile("/", true);

			FileTreeNode driveRootNode = new FileTreeNode(specialRoot, pathCollector, IconFactory.getPathIcon("C:\\"), specialRoot.getName(), true, false, isShowFiles(), true, specialRootPath);

			driveRootNode.addLazyChild();

			driveRootNodes.add(driveRootNode);
        }

        // The node falls back to a plain File named by the localized label, and addRootNodes then
        // fills it from File.listRoots().
        if (myComputerNode == null)
		{
        	// no My Computer entry found -- create one node representing the My Computer node
    		String myComputerString = Messages.resources.getMessage("MY_COMPUTER");
			myComputerNode = new FileTreeNode(new File(myComputerString), pathCollector, IconFactory.COMPUTER_ICON, myComputerString, true, false, isShowFiles(), false);
		}

		addRootNodes(myComputerNode, myComputerSoleChildren);
		// My Computer is always the first visible root, followed by the other shell entries and
		// the "/" node.
		rootNode.add(myComputerNode);

		for (int i = 0; i < driveRootNodes.size(); i++)
			rootNode.add((FileTreeNode)driveRootNodes.get(i));

		return rootNode;
    }

	/**
	 * Gets the start-file list.
	 * <p>
	 * The drive roots are looked up the same way as in {@link #buildDriveTree()};
	 * File.listRoots() is used if none is found.
	 */
	public static File[] getStartFiles()
	{
    	// Unlike buildDriveTree, this stops at the first entry that contains a drive root.
    	File[] myComputerChildren = null;

        File roots[] = IconFactory.getFileSystemView().getRoots();

        if (System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0)
        {
	        if (roots != null && roots.length > 0)
	        {
	        	FileTreeNode.useFileSystemView = true;

	        	File[] entries = ExplorerNode2.listFilesOrLibrary(roots[0]);
	        	if (entries != null && entries.length > 0)
	        	{
	        		for (int i = 0; i < entries.length; i++)
	        		{
	        			if (FileTreeNode.isFileSystemFile(entries[i]))
	        				continue;

	        			File[] children = ExplorerNode2.listFilesOrLibrary(entries[i]);

	        			if (containsDriveRoot(children))
	        			{
	        				myComputerChildren = children;
	        				break;
	        			}
	        		}
	        	}
	        }
        }

        if (myComputerChildren == null)
        	myComputerChildren = File.listRoots();

        return myComputerChildren;
    }

	/**
	 * Only UNC paths qualify. The share counts as available when the shell folder holds an entry
	 * named "<share> on <host>". For example, "\\srv\data\x" is looked up as "data on srv".
	 */
	public static boolean isNetworkShareAvailable(String path)
	{
		if (!path.startsWith("\\\\"))
			return false;

		if (windowsShellFolderPath == null)
		{
		     NativeShell shell = UiContext.getNativeShell();

		     // 19: shell folder holding the network place shortcuts
		     if (shell != null)
		        windowsShellFolderPath = shell.getSHfolderPath((short) 19);
		}

		if (windowsShellFolderPath == null || windowsShellFolderPath.length() == 0)
			return false;

		String segs[] = StringUtil.split(path, "\\");

		// At least a host and a share segment are needed, so "\\srv" alone returns false.
		if (segs.length < 4)
			return false;

		// 0 -- ""
		// 1 -- ""
		// 2 -- host name
		// 3 -- share name

		String linkPath = segs [3] + " on " + segs[2];

		File f = new File (windowsShellFolderPath + File.separator + linkPath);

		return f.exists();
	}

	/**
	 * The match is case-insensitive, and it also counts a path under a listed entry. For UNC
	 * paths, a mapped network drive in the list matches when its UNC target equals or contains the
	 * path.
	 */
	public static boolean isPathInList(ArrayList list, String pathToCheck)
	{
		if (AppFlags.IS_WINDOWS && isNetworkShareAvailable(pathToCheck))
			return true;

		for (int i = 0; i < list.size(); i++)
		{
			File f = (File)list.get(i);

			String path = f.getPath();

			if (path.compareToIgnoreCase(pathToCheck) == 0)
				return true;
			else if (pathToCheck.startsWith("\\\\") &&          // looking for UNC path
					path.endsWith(":\\"))                       // list contains drive-letter
			{
				if (DriveUtil.getDriveType(path) == 4)   // drive-letter mapped to a network path
				{
					String uncPath = DriveUtil.getUncPath(path);

					if (uncPath != null && !"".equals(uncPath))
					{
						// A trailing separator is dropped so the equality and ancestor tests
						// compare like forms, as in "\\srv\data\" becoming "\\srv\data".
						if (uncPath.endsWith("\\"))
							uncPath = uncPath.substring(0, (uncPath.length() - 1));

						if (uncPath.equals(pathToCheck) || JTreeExplorer.isAncestorPath(uncPath, pathToCheck))
							return true;
					}
				}
			}

			if (isAncestorPath(path, pathToCheck))
				return true;
		}

		return false;
	}

	/**
	 * Merge list of root nodes and list of paths.
	 * 
	 * @param root  list of root nodes, usually returned by a call to File.listRoots()
	 * @param paths list of paths to merge to root nodes.
	 * 
	 * @return Merged array of File.  Any string item is turned into a LibraryAwareFile instance.
	 *         The original array is returned if no merge is necessary. 
	 */
	private File[] mergeFileRoots(File[] root, ArrayList paths)
	{
		// A null root array counts as empty.
		int rootCount = (root == null) ? 0 : root.length;
		
		ArrayList fileList = new ArrayList();
		
		for (int i = 0; i < rootCount; i++)
		{
			fileList.add(root[i]);
		}
		
		for (int i = 0; i < paths.size(); i++)
		{
			Object o = paths.get(i);
			
			// Only String items are merged. Other objects in the list are ignored.
			if (o instanceof String)
			{
				String path = (String)o;
				
				// Empty paths, and paths already covered by an existing entry, add no root.
				if (path.length() == 0 || isPathInList(fileList, path))
					continue;

				// path is not empty, and is not already in fileList

				if (path.startsWith("/"))
				{
					// auto adjust UNIX root
					fileList.add(new LibraryAwareFile("/", true));
				}
				else if (path.startsWith("\\\\"))
				{
					// "\\host-name\share-name" is used as the root instead of "\\host-name"
					
					String segs[] = StringUtil.split(path, "\\");
					
					// 0 -- ""
					// 1 -- ""
					// 2 -- host-name
					// 3 -- share-name
					// 4 -- sub-path
					if (segs.length >= 4)
					{
						// Example: "\\srv\data\sub" becomes "\\srv\data".
						path = "\\\\" + segs[2] + "\\" + segs[3];
					}
					
					fileList.add(new LibraryAwareFile(path, true));
				}
				else
				{
					// The root is the text before the first separator. A drive letter keeps its
					// separator, so "C:\data\x" gives p=2, then 3, and yields "C:\". A relative
					// "data/x" yields "data".
					int p = path.indexOf(FileOps.getSeparator(path));

					if (p > 0 && path.length() > 1)
					{
						if (path.charAt(1) == ':')  // windows drive letter
							p++;

						path = path.substring(0, p);
					}

					fileList.add(new LibraryAwareFile(path, true));
				}
			}
		}
		
		// A new array is built only when something was added. Otherwise the caller gets the same
		// array back.
		if (fileList.size() > rootCount)
		{
			// has new additional items
			root = new File[fileList.size()];
			for (int i = 0; i < root.length; i++)
			{
				root[i] = (File)fileList.get(i);
			}
		}
		
		return root;
	}


    protected void addRootNodes(FileTreeNode myComputerNode, File[] myComputerChildren)
    {
    	if (myComputerNode == null)
    		return ;

    	// if myComputerChildren is not null, then use it instead of File.listRoots()
    	ArrayList rootsList = new ArrayList();

    	// Only drive-root entries from the shell listing are used. If none remain,
    	// File.listRoots() supplies the drives.
    	if (myComputerChildren != null && myComputerChildren.length > 0)
    	{
    		for (int i = 0; i < myComputerChildren.length; i++)
    		{
    			File f = myComputerChildren[i];

    			// use only the entries of myComputerChildren which are drive roots
    			// otherwise, fall back to use File.listRoots() to construct the drive list
    			if (!isDriveRoot(f))
    				continue;

    			rootsList.add(f);
    		}
    	}

    	File roots[];

    	if (rootsList.size() > 0)
    	{
    		roots = new File[rootsList.size()];
			for (int i = 0; i < rootsList.size(); i++)
				roots[i] = (File) rootsList.get(i);
    	}
    	else
    	{
    		roots = File.listRoots();
    	}

    	// paths which do not start with "/" are merged under the My Computer node
    	ArrayList additionalPaths = getNonMatchingPaths("/");
    	roots = mergeFileRoots(roots, additionalPaths);

        if (roots != null && roots.length > 0)
        {
            SortUtil.sort(roots);

        	for (int rootIndex = 0; rootIndex < roots.length; rootIndex++)
            {
                String label = "";

                Icon icon = null;
            	String path = null;

                // Merged path roots take the drive icon and their own name as the label. Real
                // drives use the shell display name and icon.
                if (roots[rootIndex] instanceof LibraryAwareFile)
                {
                	path = roots[rootIndex].getName();
                	icon = IconFactory.getPathIcon("C:\\");
                }
                else
                {
                	path = IconFactory.getDisplayName(roots[rootIndex]);
                	icon = IconFactory.getFileIcon(roots[rootIndex]);
                }
            	
                // The label and icon above were already taken from the drive letter. Here a
                // network-mapped drive's File is replaced by its UNC path, so the node browses the
                // share while still showing the drive name.
                String uncPath = roots[rootIndex].getPath();
                if (DriveUtil.getDriveType(uncPath) == 4)
                {
                	uncPath = DriveUtil.getUncPath(uncPath);

                	if (uncPath != null && !"".equals(uncPath))
                		roots[rootIndex] = new File(uncPath);
                }

                FileTreeNode n = new FileTreeNode(roots[rootIndex], pathCollector, icon, path, true, true, isShowFiles(), true);

    			n.addLazyChild();

                myComputerNode.add(n);
            }
        }
    }

    public static boolean containsDriveRoot(File[] files)
    {
    	if (files != null && files.length > 0)
    	{
    		for (int i = 0; i < files.length; i++)
    		{
    			File f = files[i];

    			if (isDriveRoot(f))
    				return true;
    		}
    	}

    	return false;
    }

    /**
     * Returns true if the file is to denote 'C:\' or 'C:'
     */
    public static boolean isDriveRoot(File f)
    {
    	if (f == null)
    		return false;

		String path = f.getPath();

    	if (path == null)
    		return false;

    	int length = 2;
    	if (path.endsWith(File.separator))
    		length++;

    	if (path.length() != length)
    		return false;

    	if (path.charAt(1) != ':')
    		return false;

    	return true;
    }

    /**
     * Depth-first search that expands each visited level and selects the first match, using a
     * case-insensitive comparison. Children whose path starts with "::" are searched whatever
     * their ancestry. Returns null if nothing matches.
     */
    protected ExplorerNode2 findNodeByPath(ExplorerNode2 root, String path)
    {
		// expand so that the matching node can be selected in this explorer    	
    	root.expandChildren();
    	// Expanding before the loop ensures that the children exist and the selected node is
    	// visible.
    	jExplorerTree.expandPath(new TreePath(root.getPath()));

    	int nChildren = root.getChildCount();

    	for (int i = 0; i < nChildren; i++)
    	{
    		TreeNode child = root.getChildAt(i);
    		
    		if (!(child instanceof ExplorerNode2))
    			continue;
    		
    		ExplorerNode2 eChild = (ExplorerNode2)child;
    		Object o = eChild.getUserObject();

    		if (!(o instanceof File))
    			continue;
    		
    		File f = (File)o;
    		
    		String childPath = f.getPath();

    		if (childPath == null)
    			continue;

    		if (childPath.compareToIgnoreCase(path) == 0)
    		{
    			jExplorerTree.setSelectionPath(new TreePath(eChild.getPath()));
    			return eChild;
    		}
    		else if (isAncestorPath(childPath, path) || childPath.startsWith("::"))
    		{
    			ExplorerNode2 result = findNodeByPath(eChild, path);
    			
    			if (result != null)
    				return result;
    		}
    	}

    	return null;
    }
}
