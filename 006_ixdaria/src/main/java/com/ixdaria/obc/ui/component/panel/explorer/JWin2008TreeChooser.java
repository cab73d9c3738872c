/*
 * Builds the folder tree for a Windows Server 2008 path chooser and reports the file path of the
 * selected node. On Windows, createRoot walks the first file-system root: the child whose own
 * listing contains drives becomes the computer node, which addDriveNodes fills with drive nodes.
 * Every other non-excluded child becomes a further top-level node placed after the computer node.
 * On any other platform the root is an empty node. Building the drive tree also switches on the
 * static Win2008TreeNode.useShellFolder flag, which is shared by all nodes of that type.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.ArrayUtil;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.obc.ui.Messages;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class JWin2008TreeChooser extends JTreeChooser
{

	/**
	 * Creates a new instance of JWin2008TreeChooser
	 */
	public JWin2008TreeChooser()
	{
		// set the root visibility to false
		jExplorerTree.setRootVisible(false);

		// construct the system drive folder backup source tree
		buildTree();
	}

	/**
	 * Return the selected path
	 *
	 */
	public String getSelectedPath()
	{
		TreePath selectedPath = jExplorerTree.getSelectionPath();

		// No selection gives an empty string. So does a selected node that is not an
		// ExplorerTreeNode, or one whose user object is not a File.
		if (selectedPath == null)
		{
			return "";
		}

		String selectedPathString = "";

		Object lastPathComponent = selectedPath.getLastPathComponent();

		if (!(lastPathComponent instanceof ExplorerTreeNode))
		{
			selectedPathString = "";
		}
		else
		{
			Object userObject = ((ExplorerTreeNode) lastPathComponent).getUserObject();

			if (!(userObject instanceof File))
			{
				selectedPathString = "";
			}
			else
			{
				selectedPathString = ((File) userObject).getPath();
			}
		}

		return selectedPathString;
	}

	/**
	 * No default Path is set at this moment
	 *
	 */
	public void setInitialPath(String path)
	{
	}

	//- explorer tree creation and node building........................................................................

	protected ExplorerTreeNode createRoot()
	{
        // Off Windows the root has no children, and because the constructor hides the root, the
        // tree shows nothing.
        if (!AppConfig.isWindows)
        {
            return new Win2008TreeNode();
        }
        else
        {
            // just return a tree which contains a computer node which contains all the drive nodes
            return buildDriveTree();
        }
	}

    /**
     * Build the tree of the computer node with its drives, followed by the other top level nodes
     *
     */
    private ExplorerTreeNode buildDriveTree()
    {
    	Win2008TreeNode rootNode = new Win2008TreeNode();
    	ArrayList otherDrives = new ArrayList();
    	Win2008TreeNode computerNode = null;
    	File[] computerDrives = null;

            File[] dirs = IconFactory.getFileSystemView().getRoots();

    	// java.version is compared as a string, character by character; for example "1.6.0" passes
    	// because '6' sorts after '4'. The branch also needs at least one file-system root, and
    	// only the first root is searched.
    	boolean go2008R2 = System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0 && dirs != null && dirs.length > 0;
    	if (go2008R2)
    	{
        		// This is static, so it is set for every Win2008TreeNode, not only the ones in
        		// this tree.
        		Win2008TreeNode.useShellFolder = true;
                	File[] myComputerDrives = ExplorerTreeNode.listChildFiles(dirs[0]);

                	if (myComputerDrives != null && myComputerDrives.length > 0)
                	{
                    		for (int i = 0; i < myComputerDrives.length; i++)
                    		{
                    			if (!Win2008TreeNode.isExcluded(myComputerDrives[i]))
                    			{
                    				boolean thisIsComputer = false;

                    				File[] myChildDrives=ExplorerTreeNode.listChildFiles(myComputerDrives[i]);

                            		// A child counts as the computer when its listing contains
                            		// drives. If several children qualify, the last one found
                            		// replaces the earlier node and its drives.
                            		if (JFileTreeExplorer.hasDrives(myChildDrives))
                    				{
                            			// this is a computer
                    					thisIsComputer = true;
                    				}

                    				if (thisIsComputer)
                    				{
                    					// make the sub tree "computer_folder" My Computer
                    					computerNode = new Win2008TreeNode(myComputerDrives[i],
                    													   null,
                    													   IconFactory.getSystemIcon(myComputerDrives[i]),
                    													   IconFactory.getDisplayName(myComputerDrives[i]),
                        													true, false, false, false);
                    					computerDrives = myChildDrives;
                    				}
                    				else
                    				{
                    					// Any other non-excluded child is kept as a top-level
                    					// node. It is marked expandable only when its own listing
                    					// is non-empty, and it keeps its place in the listing
                    					// order.
                    					Win2008TreeNode thisNode = new Win2008TreeNode(myComputerDrives[i],
                    																   null,
                    																   IconFactory.getSystemIcon(myComputerDrives[i]),
                    																   IconFactory.getDisplayName(myComputerDrives[i]),
                                															true, false, false, true);

                    					if (myChildDrives != null && myChildDrives.length > 0)
                    					{
                        					thisNode.markExpandable();
                    					}

                    					otherDrives.add(thisNode);
                    				}
                    			}
                    		}
                    	}
            }

    	// check for the computer_folder valiability
        if (computerNode == null)
        {
        	// This runs when no computer node was found or the shell-folder branch was skipped.
        	// computerDrives is then still null, so addDriveNodes falls back to File.listRoots().
        	String myComputer = Messages.messages.getMessage("MY_COMPUTER");
        	computerNode = new Win2008TreeNode(
        		new File(myComputer), null,
				IconFactory.COMPUTER_ICON,
				myComputer, true, false, false, false);
        }

        addDriveNodes(computerNode, computerDrives);

        // and add it to the root
    	rootNode.add(computerNode);

        for (int i = 0; i < otherDrives.size(); i++)
        {
    		rootNode.add((Win2008TreeNode) otherDrives.get(i));
        }

        return rootNode;
    }

	/**
	 * Adds one node per accepted drive to rootNode, in sorted order; a null rootNode adds nothing.
	 */
	protected void addDriveNodes(Win2008TreeNode rootNode, File[] rootStruct)
	{
	    if (rootNode == null)
	    {
	        return;
	    }

	    ArrayList roots = new ArrayList();

	    // Only entries that JFileTreeExplorer.isDrive accepts are kept. If none are kept, or
	    // rootStruct is null or empty, File.listRoots() is used instead.
	    if (rootStruct != null && rootStruct.length > 0)
	    {
			for (int i = 0; i < rootStruct.length; i++)
			{
				File rootFile = rootStruct[i];

				if (JFileTreeExplorer.isDrive(rootFile))
				{
					roots.add(rootFile);
				}
			}
	    }

		File[] _System_Drives;
	    if (roots.size() > 0)
	    {
	    	_System_Drives = (File[]) roots.toArray(new File[0]);
	    }
	    else
	    {
	    	_System_Drives = File.listRoots();
	    }

        if (_System_Drives != null && _System_Drives.length > 0)
        {
            ArrayUtil.sort(_System_Drives);

            // loop through all of the drives, add only the accepted drive types
            for (int i = 0; i < _System_Drives.length; i++)
            {
                // The name and icon are read before any UNC substitution. A remote drive therefore
                // keeps its drive label and icon while its node holds the UNC path as its file.
                String _Drive_Name = IconFactory.getDisplayName(_System_Drives[i]);
                Icon _Drive_Icon = IconFactory.getDriveIcon(_System_Drives[i]);
                String _Drive_Path = _System_Drives[i].getPath();

                int _Device_Type = DriveUtil.getDriveType(_System_Drives[i].getPath());

                // Type 4 is the remote case: it is kept, using the UNC path when a non-empty one
                // comes back. Type 2 is kept only when its reported size is not zero, type 3 is
                // kept, and every other type is skipped.
                if (_Device_Type == 4)
                {
                    _Drive_Path = DriveUtil.getUncPath(_Drive_Path);
                    if (_Drive_Path != null && !"".equals(_Drive_Path))
                    {
                        // use the actual UNC path for remote drive, otherwise, use the default drive label
                        _System_Drives[i] = new File(_Drive_Path);
                    }
                }
                else
                {
                    if (_Device_Type == 2)
                    {
                        if (DriveUtil.getDriveSize(_Drive_Path) == 0)
                        continue;
                    }
                    else
                    {
                        if (_Device_Type != 3)
                        continue;
                    }
                }

                rootNode.add(new Win2008TreeNode(_System_Drives[i], null, _Drive_Icon,
                                                  _Drive_Name, true, false, false, false));
            }
        }
	}

}
