package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIMailNode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;

/**
 * <b>Abstract: </b>a class for mail and its folder tree
 */
class MapiTreeNode
extends BaseTreeNode
{

	// Mode to sort the folders and files
	protected byte sortMode;

	// List of subfolders and files
	protected MAPINodes$MAPINode[] folders;
	protected MAPINodes$MAPINode[] files;

	private final MailUtil store;

	/**
	 * Function: Class Constructors
	 *           Default constructor
	 */
	public MapiTreeNode(MailUtil store)
	{
		this.store = store;
		sortMode = 0;
		folders = null;
		files = null;
	}

	/**
	 * Function: Class Constructor
	 *           Initialize the class with the specified parameter
	 * @param store The mail store to list the nodes from
	 * @param o The user object maintained by this node
	 * @param backupSet The reference backup set
	 * @param icon The icon for representing mail node
	 * @param label The text of mail node
	 * @param sortMode Mode to sort the folders and files
	 * @param isDirectory Flag of the node type (directory or file)
	 * @param isCheckable Flag of node check status
	 * @param isVisible flag of directory or file node to be displayed
	 */
	public MapiTreeNode(MailUtil store, Object o, BackupSet backupSet, Icon icon, String label, byte sortMode,
	                    boolean isDirectory, boolean isCheckable, boolean isVisible)
	{
		super(o, backupSet, icon, label, isDirectory, isCheckable, isVisible);
		this.store = store;
		this.sortMode = 0;
		folders = null;
		files = null;

		this.sortMode = sortMode;
	}

	/**
	 * Function: getNodePath()
	 *           Get path of this node which indicate the path of the mail
	 * @return Path of this node
	 */
	public final String getNodePath()
	{
		if (!(userObject instanceof MAPINodes$MAPINode))
		{
			return "";
		}

		return ((MAPINodes$MAPINode)userObject).getPath();
	}


	/**
	 * Function: setChildrenVisible()
	 *           Ensure the files and folders are loaded, and display them in the TreeTable
	 * @param visible Visible flag
	 */
	public final void setChildrenVisible(boolean visible)
	{
		boolean old_value = childrenVisible;

		if (old_value != visible)
		{
			childrenVisible = visible;
		}

		ensureChildrenLoaded();
		childrenVisible = visible;
	}

	/**
	 * Function: addChildren()
	 *           Create and add the folder child nodes
	 */
	protected final void addChildren()
	{
		loadChildren();

		if (folders == null)
		{
			return;
		}

		for (int i = 0; i < folders.length; i++)
		{
			add(createChild(folders[i], true));
		}
	}

	/**
	 * Function: getFileCount()
	 *           Get the file count of the mail
	 * @return Count of files.
	 *         0 if there are no files loaded.
	 */
	public final int getFileCount()
	{
		loadChildren();

		if (files == null)
		{
			return 0;
		}

		return files.length;
	}

	/**
	 * Function: loadChildren()
	 *           Load and sort the folders and files under this node
	 */
	protected final synchronized void loadChildren()
	{
		if (loaded)
		{
			return;
		}

		Object[] childs = null;
		MAPINodes temps = null;

		try
		{
			temps = store.mapiClient.list(getNodePath());
		}
		catch (Exception e) { return; }

		if (temps == null || temps.size() <= 0)
		{
			return;
		}

		childs = temps.toArray();

		if (childs == null)
		{
			return;
		}

		ArrayList<MAPINodes$MAPINode> al1 = new ArrayList<MAPINodes$MAPINode>();
		ArrayList<MAPINodes$MAPINode> al2 = new ArrayList<MAPINodes$MAPINode>();

		for (int i = 0; i < childs.length; i++)
		{
			if (childs[i] instanceof MAPINodes$MAPINode)
			{
				MAPINodes$MAPINode node = (MAPINodes$MAPINode)childs[i];

				if (node.isDir())
				{
					al1.add(node);
				}
				else
				{
					al2.add(node);
				}
			}
		}

		folders = al1.toArray(new MAPINodes$MAPINode[0]);
		files = al2.toArray(new MAPINodes$MAPINode[0]);

		if (folders != null && folders.length > 0)
		{
			sortFolders(folders);
		}

		if (files != null && files.length > 0)
		{
			if (sortMode == 57 || sortMode == 58)
			{
				sortFilesByMode(files);
			}
			else
			{
				sortFiles(files);
			}
		}

		loaded = true;
	}

	/**
	 * Function: getFiles()
	 *           Get mail list of the mail
	 * @param c Collection to add the file to
	 * @param from Start index to defined the file scope
	 * @param max Maximum file list to add to Collection
	 * @return Count of files
	 *         -1 if any error
	 */
	public final int getFiles(Collection c, int from, int max)
	{
		if (c == null || from < 0 || max <= 0)
		{
			return -1;
		}

		ensureChildrenLoaded();
		return addFileRange(c, from, max);
	}

	/**
	 * Function: addFileRange()
	 *           Add the mail list in the given range into given collection
	 * @param c Collection to add to
	 * @param from Start index to defined the file scope
	 * @param max Maximum file list to add to Collection
	 * @return Count of files
	 */
	protected final int addFileRange(Collection c, int from, int max)
	{
		int filecount = getFileCount();
		int count = filecount;

		for (int index = 0, every = from; every < count && index < max; index++, every++)
		{
			c.add(createChild(files[every], false));
		}

		return filecount;
	}

	/**
	 * Function: getNodeLabel()
	 *           Get the display label of the given node
	 * @param node Node of which the label needed to be obtained
	 * @return Label of the node
	 */
	protected final String getNodeLabel(MAPINodes$MAPINode node)
	{
		if (node == null)
		{
			return "";
		}

		String displayName = node.getDisplayName();

		if (displayName != null && displayName.indexOf(MailUtil.SEPARATOR) != -1)
		{
			displayName = StringUtil.replace(displayName, MailUtil.SEPARATOR, "\\");
		}

		return displayName;
	}

	/**
	 * Function: sortFolders()
	 *           Sort the given folder list
	 * @param array Array of folder list to be sorted
	 */
	protected final void sortFolders(Object[] array)
	{
		Arrays.sort(array, new FolderComparator(this));
	}

	/**
	 * Function: sortFilesByMode()
	 *           Sort the given mail list by the given sortMode
	 * @param array Array of mail list to be sorted
	 */
	protected final void sortFilesByMode(Object[] array)
	{
		Arrays.sort(array, new SortModeComparator(this));
	}

	/**
	 * Function: sortFiles()
	 *           Sort the given mail list
	 * @param array Array of mail list to be sorted
	 */
	protected final void sortFiles(Object[] array)
	{
		Arrays.sort(array, new FileComparator(this));
	}

	/**
	 * Function: createChild()
	 *           Create a child node based on the given node type
	 * @param o User object to be hold in
	 * @param isFolder Flag to indicate the node is mail node for folder node
	 * @return New folder node for the parameter
	 */
	protected final BaseTreeNode createChild(Object o, boolean isFolder)
	{
		if (!(o instanceof MAPINodes$MAPINode))
		{
			return new MapiTreeNode(store);
		}

		MAPINodes$MAPINode folder = (MAPINodes$MAPINode)o;
		String subject = "";

		if (folder instanceof MAPINodes$MAPIMailNode)
		{
			MAPINodes$MAPIMailNode mail = (MAPINodes$MAPIMailNode)folder;
			subject = mail.getSubject();
		}

		String type = folder.getType();
		Icon icon = MailUtil.getNodeIcon(isFolder, type, subject);
		String label = getNodeLabel(folder);

		byte newSortMode = MailUtil.getSortMode(type, isFolder, this.sortMode);
		return new MapiTreeNode(store, folder, this.backupSet, icon, label, newSortMode, isFolder, true, true);
	}
}
