/*
 * Builds the folder tree shown by this panel, with the tree's own root hidden. On Windows the top
 * level is one computer node with the drives under it, followed by any other non-file-system
 * entries found beside it. On other systems the top level is the file-system roots. The drive
 * search lists the children of the first FileSystemView root and looks for an entry whose children
 * include a drive root such as "C:\". getDriveRoots repeats that search without building nodes.
 * Both fall back to File.listRoots() when the search finds nothing.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;

public class FileTreeExplorer extends BasePanel
{

  /**
   * True only when the system property is set to "true" in any letter case; when the property is
   * absent, getProperty gives null and the comparison is false.
   */
  public static final boolean debug = "true"
  .equalsIgnoreCase(System
		.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer.debug"));


	static Class cachedClass;

  public FileTreeExplorer()
  {
	// Any exception from hiding the root is printed, and construction still finishes.
	try
	{
	  hideRoot();
	}
	catch (Exception e)
	{
	  e.printStackTrace();
	}
  }

  private final void hideRoot()
  {
	tree.setRootVisible(false);
  }

  /**
   * Creates the root nodes that are attached to the root of the tree.
   */
  protected final FileTreeNode createRootNode()
  {
    // Windows takes the drive-based layout; every other system lists its file-system roots under
    // an invisible holder node.
    if (SystemEnvironment.IS_WINDOWS)
      return createDriveNodes();
    else
    {
      FileTreeNode2 root = new FileTreeNode2();

      File[] roots = FileIcons.getFileSystemView().getRoots();
      if (roots != null)
      {
        // The roots are sorted in place, so the children are added in ArraySorter's order; a null
        // roots array leaves the holder node empty.
        ArraySorter.sortFilesByDate(roots);
        for (int i = 0; i < roots.length;i++)
        {
          String path = roots[i].getPath();
          Icon icon = FileIcons.getRootIconForFile(roots[i]);
          FileTreeNode2 node = new FileTreeNode2(roots[i], backupSet, icon,
              path, true, true, true);
          node.addLazyChild();
          root.add(node);
        }
      }

      return root;
    }
  }
  
  /**
   * Returns "My Computer" as root and other drives below it.
   */
  private final FileTreeNode createDriveNodes()
  {
    FileTreeNode2 root = new FileTreeNode2();

    FileTreeNode2 kmyComputer = null;
	File[] dr = null;
    File[] roots = FileIcons.getFileSystemView().getRoots();
		ArrayList netdrives = new ArrayList();

    // The version string is compared as text, so for example "1.8.0" compares as at least "1.4"
    // and the search runs.
    if ((System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) &&
        (roots != null) &&
        (roots.length > 0)) { 
    	// This is a static flag on FileTreeNode2, so setting it here affects every node of that
    	// class, not only this tree.
    	FileTreeNode2.useFileSystemView = true;
    	File [] files = FileTreeNode.listFilesSafe(roots[0]);
    	if ((files != null) &&
    	    (files.length > 0)) {
    		
    		for (int i = 0;i < files.length;i++) {
    			// Only entries that are not plain file-system files are examined; each one is
    			// listed to find out what it holds.
    			if (!FileTreeNode2.isFileSystemFile(files[i])) {
            File[] files2 = FileTreeNode.listFilesSafe(files[i]);
            // An entry that holds a drive root becomes the computer node. No break follows, so if
            // several entries qualify, the last one seen is kept.
            if (FileTreeExplorer.hasDriveRoot(files2)) {
            	kmyComputer = new FileTreeNode2(files[i], backupSet, FileIcons.getFileIcon(files[i]), FileIcons.getDisplayName(files[i]), true,
    	            false,
    	            false);
            	dr = files2;
            } else {
              // Any other entry is kept for the top level, after the computer node; it gets a lazy
              // child only when listing it returned at least one file.
              FileTreeNode2 node = new FileTreeNode2(files[i], backupSet, FileIcons.getFileIcon(files[i]), FileIcons.getDisplayName(files[i]), true,
                  false,
                  true);
              if ((files2 != null) &&
                  (files2.length > 0))
                node.addLazyChild();
              netdrives.add(node);
            }
    			}
    			
    		}
    	}
    }

    if (kmyComputer == null)
		{
      String localizedMyComputer = UIRes.res.getMessage("MY_COMPUTER");

			kmyComputer = new FileTreeNode2(new File(localizedMyComputer), backupSet, FileIcons.computerIcon, localizedMyComputer, true, false, false);
		}

		addDriveNodes(kmyComputer, dr);

    root.add(kmyComputer);
		for (int i = 0; i < netdrives.size(); i++)
		{
			root.add((FileTreeNode2)netdrives.get(i));
		}

    return root;
  }

	/**
	 * Runs the same search as createDriveNodes but stops at the first entry that holds a drive
	 * root and returns that entry's listing, or File.listRoots() when none qualifies. It also sets
	 * the shared FileTreeNode2.useFileSystemView flag.
	 */
	public final static File[] getDriveRoots()
	{
		File[] roots = FileIcons.getFileSystemView().getRoots();

    File[] dr = null;
    if ((System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) &&
        (roots != null) &&
        (roots.length > 0)) {
      FileTreeNode2.useFileSystemView = true;
      File [] files = FileTreeNode.listFilesSafe(roots[0]);
      if ((files != null) &&
          (files.length > 0)) {

        for (int i = 0;i < files.length;i++) {
          if (!FileTreeNode2.isFileSystemFile(files[i])) {
            File[] files2 = FileTreeNode.listFilesSafe(files[i]);
            if (FileTreeExplorer.hasDriveRoot(files2)) {
              dr = files2;
              break;
            }
          }

        }
      }
    }
    if (dr == null)
    {
      dr = File.listRoots();
    }
		return dr;
	}

  protected final void addDriveNodes(FileTreeNode2 parent, File[] drives)
  {
    if (parent == null)
      return;

		// Keeps only the entries that look like drive roots; a null or empty drives array leaves
		// this list empty.
		ArrayList drives2 = new ArrayList();
    if ((drives != null) && (drives.length > 0)) {
      for (int i = 0 ; i < drives.length; i++)
      {
        File d = drives[i];

        if (FileTreeExplorer.isDriveRoot(d))
				{
					drives2.add(d);
        }

      }
    }

		File [] newDrives = null;
		// When no drive root survives the filter, the system's File.listRoots() is used instead.
		if (drives2.size() > 0)
		{
			newDrives = new File[drives2.size()];
			for (int i = 0; i < drives2.size(); i++)
			{
				newDrives[i] = (File)drives2.get(i);
			}
		}
		else
			newDrives = File.listRoots();

    if ((newDrives != null) && (newDrives.length > 0))
		{
      ArraySorter.sortFilesByDate(newDrives);

      for (int i = 0 ; i < newDrives.length; i++)
      {
				File d = newDrives[i];
        Icon icon = FileIcons.getRootIconForFile(d);
        String displayName = FileIcons.getDisplayName(d);

				String path = d.getPath();
				int type = DriveUtil.getDriveType(path);
				// 4: remote (network) drive, shown by its UNC path
				if (type == 4)
				{
					String unc = DriveUtil.getUNC(path);
					// A null or empty UNC result leaves the drive's original path in place.
					if (unc != null && !"".equals(unc))
						newDrives[i] = new File(unc);
				}

        FileTreeNode2 node = new FileTreeNode2(newDrives[i], backupSet, icon,
            displayName, true, true, true);
        node.addLazyChild();
        parent.add(node);
      }
    }

  }

	/**
	 * True when at least one element passes isDriveRoot; a null or empty array gives false.
	 */
	public final static boolean hasDriveRoot(File[] files)
  {
		if ((files != null) && (files.length > 0))
		{
			for (int i = 0; i < files.length; i++)
			{
				if (isDriveRoot(files[i]))
					return true;

			}

			return false;
		}
    else
			return false;
  }

  /**
   * Matches a drive letter plus colon, with an optional trailing separator. For "C:\" on Windows,
   * the path ends with the separator, so the expected length is 3; the length is 3 and index 1 is
   * ':', so it returns true. "/" has length 1 and returns false.
   */
  public final static boolean isDriveRoot(File file)
  {
    if (file == null)
      return false;

    String path = file.getPath();
    if (path == null)
      return false;
		else
		{
			String LineSeparator = File.separator;
			int pathLength = 2;

			if (path.endsWith(LineSeparator))
				pathLength = 3;

			if (path.length() == pathLength && path.charAt(1) == ':')
				return true;
		}

    return false;
  }

	/**
	 * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError
	 * carrying the same message, so callers need no checked-exception handling.
	 */
	static final Class classForName(String className)
	{
		Class retValue = null;

		try
		{
			retValue = Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}

		return retValue;
	}

}
