/*
 * Swing tree panel, with its root hidden, that lists disk drives for selection. When
 * showMyComputer is set, drives sit under one computer node found among the FileSystemView
 * folders, and other virtual folders become its siblings. Otherwise each FileSystemView root
 * becomes its own top-level node. getSystemRoots, hasWindowsDrive and isWindowsDrive share the
 * same drive detection. A non-file-system child of the first view root counts as the computer node
 * if its children include a drive-like path.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * This class will create the disk drive tree selector.
 */
public class DriveTree extends TreeSelectionPanel
{
	/**
	 * Exceptions from initLayout are printed and swallowed, so construction always completes.
	 */
	public DriveTree()
	{
		try
		{
			initLayout();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	private final void initLayout()
	{
		tree.setRootVisible(false);
	}

	protected final BaseTreeNode createRootNode()
	{
		if (PlatformFlags.showMyComputer) { return createDriveNodes(); }
		
		FileNode rootNode = new FileNode();
		File[] drives = FileIcons.getFileSystemView().getRoots();
		if (drives != null)
		{
			// Roots are sorted by name before nodes are created, so the tree order is
			// alphabetical.
			SortUtil.sortFilesByName(drives);

			for (int i=0; i<drives.length; i++)
			{
				String name = drives[i].getPath();
				Icon driveIcon = FileIcons.getFileIconOrRoot(drives[i]);
				FileNode fileNode = new FileNode(drives[i], source, driveIcon, name, true, true, true);
				fileNode.expand();
				rootNode.add(fileNode);
			}
		}
		return rootNode;
	}
	
	// builds the tree below a root like <My Computer>;
	// for java 1.4 and up, the FileSystemView roots are used
	private final BaseTreeNode createDriveNodes()
	{
		FileNode rootNode = new FileNode();

		FileNode myCompNode = null;
		File[] driveHolders = null;
		
		ArrayList otherNodes = new ArrayList();
		
		File[] fileSystemViewRoots = FileIcons.getFileSystemView().getRoots();
		
		String myver = System.getProperty("java.version");
		// The version check compares strings one character at a time, not numerically.
		if (myver.compareToIgnoreCase("1.4") >= 0)
		{
			if (fileSystemViewRoots != null && fileSystemViewRoots.length > 0)
			{
				// Sets a static flag on FileNode that stays set for the whole process.
				FileNode.fileSystemViewAvailable = true;
				File[] rootFiles = BaseTreeNode.listChildren(fileSystemViewRoots[0]);
				if (rootFiles != null && rootFiles.length > 0)
				{  
					for (int i = 0; i < rootFiles.length; i++)
					{
						if (!FileNode.isFileSystemFile(rootFiles[i]))
						{
							File[] children = BaseTreeNode.listChildren(rootFiles[i]);
							if (hasWindowsDrive(children))
							{
								// The loop does not stop at a match, so if several folders hold
								// drives, the last one becomes the computer node.
								myCompNode = new FileNode(rootFiles[i], source, FileIcons.getIconForFile(rootFiles[i]), FileIcons.getDisplayName(rootFiles[i]), true, false, false);
								driveHolders = children;								
							}
							else
							{
								FileNode otherNode = new FileNode(rootFiles[i], source, FileIcons.getIconForFile(rootFiles[i]), FileIcons.getDisplayName(rootFiles[i]), true, false, true);
								
								// automatically expand otherNode
								if (children != null && children.length > 0)
								{
									otherNode.expand();
								}
								otherNodes.add(otherNode);
							}
						}
					}
				}
			}
		}
		
		// Fallback node named from the MY_COMPUTER message; driveHolders is then null, so
		// addDriveNodes uses File.listRoots().
		if (myCompNode == null)
		{
			String name = Messages.UI.getMessage("MY_COMPUTER");
			myCompNode = new FileNode(new File(name), source, FileIcons.computerIcon, name, true, false, false);
		}
		
		addDriveNodes(myCompNode, driveHolders);
		
		// The computer node is always first, followed by the other folders in listing order.
		rootNode.add(myCompNode);
		for (int i = 0; i < otherNodes.size(); i++)
		{
			rootNode.add((FileNode) otherNodes.get(i));
		}
		return rootNode;
	}
	
	// for java 1.4 and up, the drives are looked up below the FileSystemView roots;
	// otherwise File.listRoots() is used
	public static final File[] getSystemRoots()
	{
		File[] fileSystemViewRoots = FileIcons.getFileSystemView().getRoots();
		
		File[] rtval = null;;
		String myver = System.getProperty("java.version");
		if (myver.compareToIgnoreCase("1.4") >= 0)
		{
			if (fileSystemViewRoots != null && fileSystemViewRoots.length > 0)
			{
				FileNode.fileSystemViewAvailable = true;
				File[] rootFiles = BaseTreeNode.listChildren(fileSystemViewRoots[0]);
				if (rootFiles != null && rootFiles.length > 0)
				{  
					for (int i = 0; i < rootFiles.length; i++)
					{
						if (!FileNode.isFileSystemFile(rootFiles[i]))
						{
							File[] children = BaseTreeNode.listChildren(rootFiles[i]);
							// Unlike createDriveNodes, this stops at the first folder that holds
							// drives.
							if (hasWindowsDrive(children))
							{
								// get drive information of the drive holders
								rtval = children;
								break;
							}
						}
					}
				}
			}
		}
		if (rtval == null)
		{
			rtval = File.listRoots();
		}
		return rtval;
	}


	/**
	 * Keeps only drive-like entries and falls back to File.listRoots() when none remain; a null
	 * dest adds nothing.
	 */
	protected final void addDriveNodes(FileNode dest, File[] drives)
	{
		if (dest == null)
		{
			return;
		}

		ArrayList tmp = new ArrayList();
		if (drives != null && drives.length > 0)
		{
			File cur;
			for (int i = 0; i < drives.length; i++)
			{
				cur = drives[i];
				if (isWindowsDrive(cur))
				{
					tmp.add(cur);
				}
			}
		}
	
		File[] actual;
		if (tmp.size() > 0)
		{
			actual = new File[tmp.size()];
			for (int i = 0; i < tmp.size(); i++)
			{
				actual[i] = (File) tmp.get(i);
			}
		}
		else
		{
			// the drives parameter didn't contain windows drives
			// default back to File.listRoots()
			actual = File.listRoots();
		}
		
		if (actual == null || actual.length <= 0)		
		{
			return;
		}
		SortUtil.sortFilesByName(actual);
		Icon driveIcon = null;
		for (int c = 0; c < actual.length; c++)
		{
			driveIcon = FileIcons.getFileIconOrRoot(actual[c]);
			String drivename = FileIcons.getDisplayName(actual[c]);
			// replace a volume path with the path it resolves to
			String pathName = actual[c].getPath();
			// The icon and display name are taken from the original path before any volume path is
			// swapped for the path it resolves to; an empty or null resolution keeps the original.
			if (PathUtil.getPathType(pathName) == 4)
			{
				String ddl = PathUtil.resolveVolumePath(pathName);
				if (ddl != null && !"".equals(ddl))
				{
					actual[c] = new File(ddl);
				}
			}
			
			FileNode fndrpt = new FileNode(actual[c], source, driveIcon, drivename, true, true, true);
			
			fndrpt.expand();
			dest.add(fndrpt);
		}
	}

	// check if any of the files looks like a windows drive
	public static final boolean hasWindowsDrive(File[] files)
	{		
		if (files != null && files.length > 0)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (isWindowsDrive(files[i]))
				{
					return true;
				}
			}
		}
		return false;
	}

	// check if f looks like a windows drive
	public static final boolean isWindowsDrive(File f)
	{
		if (f == null)
		{
			return false;
		}
		
		String f_str = f.getPath();
		if (f_str == null)
		{
			return false;
		}
		
		int desiredLength = 2;
		if (f_str.endsWith(File.separator))
		{
			desiredLength = 3;
		}
		// The length test runs first, so charAt(1) is never reached on a path shorter than two
		// characters.
		if (f_str.length() == desiredLength && f_str.charAt(1) == ':')
		{
			return true;
		}
		return false;
	}

	// loads a class by name, reporting a missing class as NoClassDefFoundError
	static Class classCache;
	/**
	 * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	static final Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
