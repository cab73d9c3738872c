package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.ArraySorter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Tree node for a File whose children are the real listing merged with backup set paths in
 * childNames. A path missing from the listing is shown as a DirectoryAwareFile entry so that the
 * selection stays reachable.
 */
public class FileTreeNode2 extends ExplorerNode2
{
	/**
	 * Whether to use FileSystemView.isFileSystem(File) in determining a file directory is a file system or virtual folder.
	 */
	public static boolean useFileSystemView = false;

	/**
	 * The child paths to be displayed.
	 *
	 */
	protected ArrayList childNames = null;

	/**
	 * Constructor.
	 *
	 */
	public FileTreeNode2()
	{
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param userObject the associated user object.
	 * @param childNames a list of sub-nodes if any.
	 */
	public FileTreeNode2(Object userObject, ArrayList childNames)
	{
		super(userObject);
		initChildren(childNames);
	}

	/**
	 * Constructor.
	 *
	 * @param file     the associated file.
	 * @param jobHandler  reference to bakcup job handler.
	 * @param expanded whether this node is expanded.
	 * @param leafEnabled whether this is an enabled leaf object or not.
	 * @param childNames a list of sub-nodes if any.
	 */
	public FileTreeNode2(File file, BackupSet jobHandler, boolean expanded, boolean leafEnabled, ArrayList childNames)
	{
		super(file, jobHandler, expanded, leafEnabled);
		// This is always true unless useFileSystemView is on and FileSystemView reports that the
		// file is not a file system object.
		visible = isFileSystem(file);
		initChildren(childNames);
	}

	/**
	 * Constructor.
	 *
	 * @param userObject the associated user object.
	 * @param jobHandler reference to bakcup job handler.
	 * @param icon     the icon to be displayed.
	 * @param text     the associated text to be displayed.
	 * @param checked  whether this node is checked.
	 * @param visible  whether this node is visible.
	 * @param leafEnabled whether this node is an enabled leaf object.
	 * @param childrenLoaded whether sub-folder is already loaded.
	 */
	public FileTreeNode2(Object userObject, BackupSet jobHandler, Icon icon, String text, boolean checked, boolean visible, boolean leafEnabled,
	                     boolean childrenLoaded)
	{
		super(userObject, jobHandler, icon, text, checked, visible, leafEnabled, childrenLoaded);
		ArrayList childNames = null;
		if (jobHandler != null)
		{
			// Included and excluded paths are both listed so that both appear in the tree. Copying
			// into a new list keeps addAll off the backup set's own collection.
			childNames = new ArrayList(jobHandler.getIncludedFiles());
			childNames.addAll(jobHandler.getExcludedFiles());
		}
		initChildren(childNames);
	}

	/**
	 * Constructor.
	 *
	 * @param userObject the associated user object.
	 * @param jobHandler reference to bakcup job handler.
	 * @param icon       the icon to be displayed.
	 * @param text       the associated text to be displayed.
	 * @param checked    whether this node is checked.
	 * @param visible    whether this node is visible.
	 * @param leafEnabled whether this node is an enabled leaf object.
	 * @param childrenLoaded whether sub-folder is already loaded.
	 * @param childNames a list of sub-nodes if any.
	 */
	public FileTreeNode2(Object userObject, BackupSet jobHandler, Icon icon, String text, boolean checked, boolean visible, boolean leafEnabled,
	                     boolean childrenLoaded, ArrayList childNames)
	{
		super(userObject, jobHandler, icon, text, checked, visible, leafEnabled, childrenLoaded);
		initChildren(childNames);
	}

	/**
	 * A helper method to initialize childNames.
	 *
	 * @param childNames a list of sub-nodes to be displayed.
	 */
	protected void initChildren(ArrayList childNames)
	{
		// The filtered list is computed against this node's user object, so each node keeps only
		// the paths below itself.
		this.childNames = filterChildren(childNames);
		Object userObject = getUserObject();
		if (userObject != null && userObject instanceof File)
		{
			File f = (File) userObject;
			// Virtual files are never expandable, whatever childNames holds.
			if (FileOps.isVirtualFile(f))
			{
				expandable = false;
			}
		}
	}

	/**
	 * A helper method to trim a list of sub-nodes to be displayed.
	 *
	 * @param items the list of sub-nodes to be trimmed.
	 * @return a list of sub-nodes to be displayed.
	 */
	protected ArrayList filterChildren(ArrayList items)
	{
		if (items == null)
		{
			return null;
		}

		// A non-File user object has no path prefix to filter by, so the whole list passes through
		// to its children.
		if (!(userObject instanceof File))
		{
			return items;
		}

		ArrayList ret = new ArrayList();
		String pathPrefix = ((File) userObject).getPath();
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.get(i);
			if (item instanceof String)
			{
				String path = (String) item;
				if (JTreeExplorer.isChildPath(pathPrefix, path))
				{
					ret.add(path);
				}
			}
		}
		return ret;
	}

	/**
	 * Loads a list of files & sub-folder contained in this directory.
	 */
	protected synchronized void loadFiles()
	{
		if (!filesLoaded)
		{
			// DirectoryAwareFile and virtual files are not listed from disk. Their children come
			// only from childNames.
			if (!(userObject instanceof DirectoryAwareFile) && !(userObject instanceof File && FileOps.isVirtualFile((File) userObject)))
			{
				super.loadFiles();
			}

			if (childNames != null && userObject instanceof File)
			{
				ArrayList existings = new ArrayList();
				int subJobfileCount = (files != null ? files.length : 0);
				for (int i = 0; i < subJobfileCount; i++)
				{
					existings.add(files[i]);
				}

				for (int i = 0; i < childNames.size(); i++)
				{
					Object item = childNames.get(i);
					if (item instanceof String)
					{
						String path = (String) item;
						// Paths already listed, or already added by an earlier entry, are skipped.
						if (!JFileTreeExplorer.containsPath(existings, path))
						{
							String pathPrefix = ((File) userObject).getPath();

							// Example: prefix "C:\data" (length 7) and path "C:\data\a\b.txt". The
							// search starts at index 8, finds the separator at 9, and the path
							// becomes "C:\data\a" with hasChildren true.
							int pos = path.indexOf(FileOps.getSeparator(path), pathPrefix.length() + 1);
							if (pos >= 0)
							{
								path = path.substring(0, pos);
							}

							boolean hasChildren = (pos >= 0);
							// A direct child is marked as having children only if a later entry in
							// childNames lies below it. Earlier entries are not checked.
							if (!hasChildren)
							{
								for (int j = i + 1; j < childNames.size(); j++)
								{
									String nextPath = (String) childNames.get(j);
									if (JTreeExplorer.isChildPath(path, nextPath))
									{
										hasChildren = true;
										break;
									}
								}
							}

							File file = new DirectoryAwareFile(path, hasChildren);
							// Added to existings so that later paths resolving to the same child
							// are caught by the containsPath check.
							existings.add(file);
						}
					}
				}

				// The array is replaced and re-sorted only when entries were added. Otherwise
				// files keeps its order from super.loadFiles.
				if (existings.size() > subJobfileCount)
				{
					files = (File[]) existings.toArray(new File[0]);
					if (AppConfig.reverseSort)
					{
						ArraySorter.sortFilesDescending(files);
					}
					else
					{
						ArraySorter.sortDescending(files);
					}
				}
			}

			// Set even when nothing was found, so the listing runs once per node.
			filesLoaded = true;
		}
	}

	/**
	 * A helper method to create a child node.
	 *
	 * @param data the associated data of this node.
	 * @param expanded whether this node is expanded.
	 * @return the created child node.
	 */
	protected ExplorerNode2 createChild(Object data, boolean expanded)
	{
		if (!(data instanceof File))
		{
			return new FileTreeNode2(data, childNames);
		}
		else
		{
			if (data instanceof DirectoryAwareFile)
			{
				DirectoryAwareFile file = (DirectoryAwareFile) data;
				// Synthetic directories are built with childrenLoaded true, because their children
				// come only from childNames.
				return new FileTreeNode2((File) data, provider, file.getFileIcon(), file.getName(), expanded, true, getLeafEnabled(), true, childNames);
			}
			else
			{
				return new FileTreeNode2((File) data, provider, expanded, getLeafEnabled(), childNames);
			}
		}
	}

	/**
	 * A helper method to retrieve and insert all child nodes.
	 *
	 */
	protected void populate()
	{
		if (getFileCount() <= 0)
		{
			return;
		}

		if (JFileTreeExplorer.debugEnabled)
		{
			System.out.println("[info][JFileTreeExplorer.insertAllChlidren] chlidrenList.length: " + files.length);
		}

		for (int i = 0; i < files.length; i++)
		{
			if (JFileTreeExplorer.debugEnabled)
			{
				System.out.println("[info][JFileTreeExplorer.insertAllChlidren] " + i + ": " + files[i].getPath());
				System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isDirectory(): " + files[i].isDirectory());
				System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isFile(): " + files[i].isFile());
			}

			if (files[i].isDirectory())
			{
				if (JFileTreeExplorer.debugEnabled)
				{
					System.out.println("[info][JFileTreeExplorer.insertAllChlidren] Insert to Directory Tree Node.");
				}
				add(createChild(files[i], true));
			}
			else
			{
				// Only the leading run of directories is inserted. The loop stops at the first
				// non-directory entry.
				break;
			}
		}
	}

	/**
	 * A convenient method to check whether a file is a file system object or a virtual directory.
	 *
	 * @param file the file to be checked.
	 *
	 * @return whether the file is a file system object or not.
	 */
	protected static boolean isFileSystem(File file)
	{
		boolean isFileSystem = true;

		// Returns true without checking when the flag is off, and also for virtual files.
		if (!useFileSystemView)
		{
			return isFileSystem;
		}

		if (FileOps.isVirtualFile(file))
		{
			return isFileSystem;
		}

		try
		{
			// Looked up by reflection. Any failure turns useFileSystemView off for every later
			// call and leaves the result true.
			Class fsViewClass = Class.forName("javax.swing.filechooser.FileSystemView");
			Method isFileSystemMethod = fsViewClass.getMethod("isFileSystem", new Class[] {File.class});
			Object o = isFileSystemMethod.invoke(IconFactory.getFileSystemView(), new Object[] {file});
			isFileSystem = ((Boolean) o).booleanValue();
		}
		catch (Exception e)
		{
			useFileSystemView = false;
		}

		return isFileSystem;
	}
}
