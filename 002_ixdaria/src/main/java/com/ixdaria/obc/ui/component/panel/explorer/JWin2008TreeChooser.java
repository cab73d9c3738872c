package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.obc.ui.Messages;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * The class JWin2008TreeChooser provides a folder chooser whose tree shows a My Computer node with the drive roots beneath it.
 */
public class JWin2008TreeChooser extends JTreeChooser {
	/**
	 * With the root hidden, My Computer and the other top-level folders show as siblings at the
	 * top.
	 */
	public JWin2008TreeChooser() {
		jExplorerTree.setRootVisible(false);

		expandTree();
	}

	/**
	 * Returns "" when nothing is selected or the selected node does not hold a File.
	 */
	public String getSelectedPath() {
		TreePath tp = jExplorerTree.getSelectionPath();
		if (tp == null)
			return ("");
		Object obj = tp.getLastPathComponent();
		if (!(obj instanceof ExplorerNode2))
			return ("");
		ExplorerNode2 node = (ExplorerNode2) obj;
		obj = node.getUserObject();
		if (!(obj instanceof File))
			return ("");

		File f = (File) obj;
		return f.getPath();
	}

	public void setSelectedPath(String path) {
	}

	/**
	 * Builds the invisible tree root holding the My Computer node; outside the desktop an empty root is returned.
	 */
	protected ExplorerNode2 buildRoot() {
		if (!AppConfig.IS_DESKTOP) {
			return new FileTreeNode2();
		}

		return buildRootNode();
	}

	private ExplorerNode2 buildRootNode() {
		FileTreeNode2 newRootNode = new FileTreeNode2();

		FileTreeNode2 cnode = null;
		File[] roots = null;
		ArrayList array = new ArrayList();

		//get children Drive Roots
		File[] files = IconFactory.getFileSystemView().getRoots();

		// This is a string comparison, so for example "1.8.0" and "11" both count as at least
		// "1.4".
		if (System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) {
			if (files != null && files.length > 0) {
				//use the filesystem view
				FileTreeNode2.useFileSystemView = true;

				// Only the first file-system root is scanned; its children are the candidate
				// top-level nodes.
				files = ExplorerNode2.listFilesOrLibrary(files[0]);
				if (files != null && files.length > 0) {
					//look for My Computer, if any
					for (int i = 0; i < files.length; i++) {
						// Real file-system entries are skipped; only virtual folders are used.
						if (FileTreeNode2.isFileSystem(files[i])) {
						} else {
							File[] children = ExplorerNode2.listFilesOrLibrary(files[i]);
							// A folder whose children include a drive root becomes My Computer,
							// with those children as its drives. If several folders match, the
							// last one wins. Other folders become top-level siblings and get a
							// placeholder only when they have children.
							if (JFileTreeExplorer.hasDriveRoot(children)) {
								cnode = new FileTreeNode2(files[i], null, IconFactory.getIcon(files[i]), IconFactory.getDisplayName(files[i]), true, false, false, false);
								roots = children;
							} else {
								FileTreeNode2 node = new FileTreeNode2(files[i], null, IconFactory.getIcon(files[i]), IconFactory.getDisplayName(files[i]), true, false, false, true);
								if (children != null && children.length > 0) {
									node.addLazyChild();
								}
								array.add(node);
							}
						}
					}
				}
			}
		}

		// No My Computer folder was found, so a plain localized node is used. roots stays null,
		// and addDriveRoots falls back to File.listRoots().
		if (cnode == null) {
			//use system default
			String text = Messages.messages.getMessage("MY_COMPUTER");
			cnode = new FileTreeNode2(new File(text), null, IconFactory.COMPUTER_ICON, text, true, false, false, false);
		}

		//add drive roots under My Computer
		addDriveRoots(cnode, roots);

		//add My Computer to the root
		newRootNode.add(cnode);

		//add other tree Nodes
		int numberNodes = array.size();
		for (int i = 0; i < numberNodes; i++) {
			FileTreeNode2 node = (FileTreeNode2) array.get(i);
			newRootNode.add(node);
		}

		return newRootNode;
	}

	/**
	 * Invoked by buildRootNode() to add the drive roots under the My Computer node.
	 */
	protected void addDriveRoots(FileTreeNode2 parentNode, File[] roots) {
		// A null parent adds nothing.
		if (parentNode == null)
			return;

		ArrayList driveRoots = new ArrayList();

		//look for drive roots in roots
		if (roots != null && roots.length > 0) {
			for (int i = 0; i < roots.length; i++) {
				File driveRoot = roots[i];
				if (JFileTreeExplorer.isDriveRoot(driveRoot))
					driveRoots.add(driveRoot);
			}
		}

		// Only candidates that are drive roots are kept; if none are, all File.listRoots() are
		// used.
		if (driveRoots.size() > 0) {
			roots = (File[]) driveRoots.toArray(new File[0]);
		} else {
			roots = File.listRoots();
		}
		if (roots != null && roots.length > 0) {
			//sort the roots
			com.ixdaria.afc.util.SortUtil.sort(roots);

			for (int i = 0; i < roots.length; i++) {
				String displayName = IconFactory.getDisplayName(roots[i]);
				Icon icon = IconFactory.getDriveIcon(roots[i]);

				String path = roots[i].getPath();
				// Only drive types 4, 2 and 3 are shown. A type-2 drive is dropped when its free
				// space is 0.
				int type = DriveUtil.getDriveType(path);

				// show network drives by their UNC path, if known
				if (type == 4) {
					String uncPath = DriveUtil.getUncPath(path);

					if (uncPath != null && !"".equals(uncPath)) {
						File uncDrive = new File(uncPath);

						// The node's File becomes the UNC path, while the display name and icon
						// stay those read from the drive letter.
						roots[i] = uncDrive;
					}
				} else if (type == 2) {
					// hide the drive if no space is available
					long freeSpace = DriveUtil.getFreeSpace(path);
					if (freeSpace == 0) {
						continue;
					}
				} else if (type != 3) {
					// hide all other drive types
					continue;
				}

				FileTreeNode2 subNode = new FileTreeNode2(roots[i], null, icon, displayName, true, false, false, false);

				parentNode.add(subNode);
			}
		}
	}

}
