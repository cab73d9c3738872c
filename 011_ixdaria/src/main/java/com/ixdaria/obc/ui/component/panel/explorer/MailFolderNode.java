/*
 * Represents a mail folder in the Exchange explorer tree and loads its contents lazily from the
 * explorer's MAPI listing. loadFiles lists the folder once and adds ExplorerNode entries for
 * filter paths that the listing lacks. It then splits the result into subfolders, sorted by label,
 * and mail items, sorted newest first. Only subfolders become tree children; mail items are handed
 * out in pages through collectNodes. Each child keeps only the filter paths under its own path.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MAPINodes$MAPIMailNode;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

class MailFolderNode extends ExplorerNode2 {
	/**
	 * Derived from the parent's type through getMailType. Types 57 and 58 switch sorting to send
	 * date, and type 33 on a parent suppresses lazy placeholders.
	 */
	protected byte mailType = 0;
	protected MAPINodes$MAPINode[] subFolders = null;
	protected MAPINodes$MAPINode[] mailItems = null;

	/**
	 * Paths to show even when the server listing omits them; null means no filtering.
	 */
	protected ArrayList filterPaths = null;

	private final JMSExchangeMailTreeExplorer explorer;

	public MailFolderNode(JMSExchangeMailTreeExplorer explorer) {
		super();
		this.explorer = explorer;
	}

	public MailFolderNode(JMSExchangeMailTreeExplorer explorer, Object obj, BackupSet set, Icon icon, String text,
			byte mailType, boolean isFile, boolean enable, boolean visible, boolean loadFiles,
			ArrayList filterPaths) {
		super(obj, set, icon, text, isFile, enable, visible, loadFiles);

		this.explorer = explorer;
		this.mailType = mailType;

		this.filterPaths = filterByPath(filterPaths);
	}

	/**
	 * Null stays null, and a user object that is not a MAPINode keeps the whole list. Otherwise
	 * only String entries under this node's path survive, so each level narrows what its children
	 * inherit.
	 */
	protected ArrayList filterByPath(ArrayList pathList) {
		if (pathList == null) {
			return null;
		}

		if (!(userObject instanceof MAPINodes$MAPINode)) {
			return pathList;
		}

		ArrayList newPathList = new ArrayList();
		String parentPath = ((MAPINodes$MAPINode)userObject).getPath();
		for (int i = 0; i < pathList.size(); i++) {
			Object obj = pathList.get(i);
			if (!(obj instanceof String)) {
				continue;
			}
			String path = (String)obj;
			if (!JTreeExplorer.isSubPath(parentPath, path)) {
				continue;
			}
			newPathList.add(path);
		}

		return newPathList;
	}

	public String getPath2() {
		return userObject instanceof MAPINodes$MAPINode ? ((MAPINodes$MAPINode)userObject).getPath() : "";
	}

	/**
	 * Sets includeFiles to the requested value for a single expandChildren call, then restores it.
	 */
	public void setExpanded(boolean expand) {
		boolean includeFiles = this.includeFiles;
		if (includeFiles != expand) {
			this.includeFiles = expand;
		}
		expandChildren();
		this.includeFiles = includeFiles;
	}

	/**
	 * Mail items stay in mailItems for paged collection instead of becoming children here.
	 */
	protected void loadChildren() {
		loadFiles();

		if (subFolders == null) {
			return;
		}

		for(int i = 0; i < subFolders.length; i++) {
			add(createChild(subFolders[i], true));
		}
	}

	public int getFileCount() {
		loadFiles();
		return mailItems == null ? 0 : mailItems.length;
	}

	/**
	 * Loads subfolders and mail items.
	 */
	protected synchronized void loadFiles() {
		// filesLoaded is set only at the end, so a failed or empty listing returns early and is
		// retried on the next call.
		if (filesLoaded) {
			return;
		}
		Object[] nodes = null;

		// ExplorerNode user objects are not listed from the server, so they start with no nodes.
		if (!(userObject instanceof ExplorerNode)) {
			MAPINodes nodeList = null;
			try {
				nodeList = explorer.mapiNodes.list(getPath2());
			} catch (Exception e) {
				return;
			}
			// An empty listing returns before the filter step, so nothing from the filter paths is
			// added under it.
			if (nodeList == null || nodeList.size() <= 0) {
				return;
			}
			nodes = nodeList.toArray();
		}

		if (filterPaths != null) {

			ArrayList newNodeList = new ArrayList();
			int length = nodes == null ? 0 : nodes.length;
			for (int i = 0; i < length; i++) {
				newNodeList.add(nodes[i]);
			}

			for (int i = 0; i < filterPaths.size(); i++) {
				Object obj = filterPaths.get(i);
				if (!(obj instanceof String)) {
					continue;
				}
				String path = (String)obj;

				if (JMSExchangeMailTreeExplorer.containsPath(newNodeList, path)) {
					continue;
				}
				MAPINodes$MAPINode node = (MAPINodes$MAPINode)userObject;
				String parentPath = node.getPath();
				// Cuts the path back to this folder's direct child. With a "/" separator, parent
				// "/srv/store" and path "/srv/store/user/Inbox", the search starts at index 11,
				// finds "/" at 15 and keeps "/srv/store/user".
				int pos = path.indexOf(FileOps.getSeparator(path), parentPath.length() + 1);
				if (pos >= 0) {
					path = path.substring(0, pos);
				}

				String otype = node.getType();

				String objectType = "IPM.Document";
				boolean folder = false;

				// Parents of store type produce folder children one level down. Under a user or
				// any other parent, the entry is typed as a document and is a folder only when the
				// path was cut or a later filter path lies beneath it.
				if ("PRIVATE_STORE_TYPE".equals(otype)) {
					objectType = "USER_TYPE";
					folder = true;
				} else if ("SERVER_TYPE".equals(otype)) {
					objectType = "PRIVATE_STORE_TYPE";
					folder = true;
				} else if ("USER_TYPE".equals(otype)) {
					folder = true;
				} else {
					if (pos >= 0) {
						folder = true;
					} else {
						for (int j = i + 1; j < filterPaths.size(); j++) {
							String filterPath = (String)filterPaths.get(j);
							if (JTreeExplorer.isSubPath(path, filterPath)) {
								folder = true;
								break;
							}
						}
					}
				}

				ExplorerNode newNode = new ExplorerNode(node.getServerName(), path, objectType, folder, FileOps.getName(path));
				newNodeList.add(newNode);
			}

			// The array is replaced only when filter-path nodes were actually added.
			if (newNodeList.size() > length) {
				nodes = newNodeList.toArray(new MAPINodes$MAPINode[0]);
			}
		}

		if (nodes == null) {
			return;
		}

		ArrayList foldersTemp = new ArrayList();
		ArrayList filesTemp = new ArrayList();

		for (int i = 0; i < nodes.length; i++) {
			// Entries that are not MAPINode are dropped.
			if (!(nodes[i] instanceof MAPINodes$MAPINode)) {
				continue;
			}
			MAPINodes$MAPINode node = (MAPINodes$MAPINode)nodes[i];
			if (node.isDir()) {
				foldersTemp.add(node);
			} else {
				filesTemp.add(node);
			}
		}

		subFolders = (MAPINodes$MAPINode[])(MAPINodes$MAPINode[])foldersTemp.toArray(new MAPINodes$MAPINode[0]);
		mailItems = (MAPINodes$MAPINode[])(MAPINodes$MAPINode[])filesTemp.toArray(new MAPINodes$MAPINode[0]);

		if (subFolders != null && subFolders.length > 0) {
			sortByName(subFolders);
		}
		if (mailItems != null && mailItems.length > 0) {
			if (this.mailType != 57 && this.mailType != 58) {
				sortByRecDate(mailItems);
			} else {
				sortBySendDate(mailItems);
			}
		}
		filesLoaded = true;
	}

	public int collectNodes(Collection list, int start, int count) {
		// Returns -1 for a null list, a negative start or a count of zero or less; otherwise
		// returns the total number of mail items.
		if (list == null || start < 0 || count <= 0) {
			return -1;
		}
		expandChildren();
		return collectChildren(list, start, count);
	}

	/**
	 * Adds the mail item nodes at the specified range to the given list.
	 * @param list - the node list
	 * @param start - the starting index
	 * @param count - the max # of children to collect
	 * @return the total # of children
	 */
	protected int collectChildren(Collection list, int start, int count) {
		// Returns the total rather than the number added. For total 5, start 3 and count 10, it
		// adds items 3 and 4 and returns 5.
		int total = getFileCount();
		int max = total, i = start;
		for(int n = 0; i < max && n < count; i++, n++)
			list.add(createChild(mailItems[i], false));
		return total;
	}

	protected String getNodeLabel(MAPINodes$MAPINode node) {
		if (node == null) {
			return "";
		}
		String label = node.getDisplayName();
		// A display name containing the explorer's path separator shows it as a backslash.
		if (label != null && label.indexOf(JMSExchangeMailTreeExplorer.PATH_SEPARATOR) != -1) {
			label = StringUtil.replace(label, JMSExchangeMailTreeExplorer.PATH_SEPARATOR, "\\");
		}

		return label;
	}

	protected void sortByName(Object[] nodes) {
		Arrays.sort(nodes, new NameComparator(this));
	}

	protected void sortBySendDate(Object[] nodes) {
		Arrays.sort(nodes, new SendDateComparator(this));
	}

	protected void sortByRecDate(Object[] nodes) {
		Arrays.sort(nodes, new RecDateComparator(this));
	}

	/**
	 * A non-MAPINode object gives an empty folder node. Otherwise the child is always enabled,
	 * inherits visibility and filter paths, and takes a mail type derived from its node type, its
	 * folder flag and this folder's type.
	 */
	protected ExplorerNode2 createChild(Object obj, boolean isFolder) {
		if (!(obj instanceof MAPINodes$MAPINode)) {
			return new MailFolderNode(explorer);
		}
		MAPINodes$MAPINode node = (MAPINodes$MAPINode)obj;

		String subject = "";
		if (node instanceof MAPINodes$MAPIMailNode) {
			subject = ((MAPINodes$MAPIMailNode)node).getSubject();
		}
		String nodeType = node.getType();

		return new MailFolderNode(explorer, node, provider, ExchangeIcons.getNodeIcon(isFolder, nodeType, subject),
			getNodeLabel(node), JMSExchangeMailTreeExplorer.getMailType(nodeType, isFolder, mailType),
			isFolder, true, isVisibleNode(), true, filterPaths);
	}

	public void addLazyChild() {
		// With lazy loading off, a node whose parent has mail type 33 gets no lazy placeholder
		// child.
		if (!explorer.lazyLoad) {
			TreeNode parent = getParent();
			if (parent instanceof MailFolderNode &&
				((MailFolderNode)parent).mailType == 33) {
				return;
			}
		}
		super.addLazyChild();
	}
}
