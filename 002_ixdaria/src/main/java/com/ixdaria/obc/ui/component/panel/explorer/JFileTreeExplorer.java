/*
 * Builds the file-system tree that a backup selection explorer shows, with each node tied to
 * `backupSet`. `createRootNode` picks one of two layouts. When `AppConfig.useMyComputerView` is
 * set, `createDriveTree` and `populateNode` build a computer node with drive children. Otherwise
 * the roots of the file system view are listed directly. Both layouts pass through `mergeRoots`,
 * which adds `DirectoryAwareFile` roots for included or excluded paths that no existing root
 * covers, so saved selections stay reachable. Nodes get their children lazily, `findNodeByPath`
 * expands the built tree to select a path, and the static helpers share the drive-letter and UNC
 * rules.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.ArrayUtil;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.ani.util.NativeFile;

public class JFileTreeExplorer extends JTreeExplorer
{

	/**
	 * Any exception from `initTree` is only printed, so construction still completes with the
	 * default renderer.
	 */
	public JFileTreeExplorer(boolean isNbswMode)
	{
		super(isNbswMode);
		try
		{
			initTree();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initTree()
	{
		// In both layouts the root is an empty `FileTreeNode2` container, so only its children are
		// shown.
		jExplorerTree.setRootVisible(false);
		jExplorerTree.setCellRenderer(new FileExplorerTreeCellRenderer());
	}

	protected ExplorerNode2 createRootNode()
	{
		if (AppConfig.useMyComputerView)
		{
			return createDriveTree();
		}

		FileTreeNode2 root = new FileTreeNode2();

		File[] roots = IconFactory.getFileSystemView().getRoots();
		// Holds the included paths followed by the excluded ones, duplicates kept; `mergeRoots`
		// skips any path an earlier root already covers.
		ArrayList selectedPaths = new ArrayList();
		selectedPaths.addAll(this.backupSet.getIncludedFiles());
		selectedPaths.addAll(this.backupSet.getExcludedFiles());
		roots = mergeRoots(roots, selectedPaths);

		if (roots != null)
		{
			ArrayUtil.sort(roots);
			for (int i = 0; i < roots.length; i++)
			{
				String path = roots[i].getPath();
				Icon icon = null;
				FileTreeNode2 node = null;
				// Roots added by `mergeRoots` get the icon for "/" rather than one looked up for
				// the file itself.
				if ((roots[i] instanceof DirectoryAwareFile))
				{
					icon = IconFactory.getDriveIcon("/");
				} else
				{
					icon = IconFactory.getFileIcon(roots[i]);
				}
				node = new FileTreeNode2(roots[i], this.backupSet, icon, path, true, true, isMultiCheck(), true);
				node.addLazyChild();
				root.add(node);
			}

		}

		return root;
	}

	/**
	 * Collects included then excluded paths that start with `prefix`, case-sensitively and keeping
	 * duplicates; every entry must be a `String` or the cast throws.
	 */
	private ArrayList getPathsWithPrefix(String prefix)
	{
		ArrayList paths = new ArrayList();
		ArrayList included = this.backupSet.getIncludedFiles();
		for (int i = 0; i < included.size(); i++)
		{
			String path = (String) included.get(i);
			if (!path.startsWith(prefix))
				continue;
			paths.add(path);
		}

		ArrayList excluded = this.backupSet.getExcludedFiles();
		for (int i = 0; i < excluded.size(); i++)
		{
			String path = (String) excluded.get(i);
			if (!path.startsWith(prefix))
				continue;
			paths.add(path);
		}

		return paths;
	}

	/**
	 * Complement of `getPathsWithPrefix`: for the same prefix, the two results together hold every
	 * selected path exactly once per occurrence.
	 */
	private ArrayList getPathsWithoutPrefix(String prefix)
	{
		ArrayList paths = new ArrayList();

		ArrayList included = this.backupSet.getIncludedFiles();
		for (int i = 0; i < included.size(); i++)
		{
			String path = (String) included.get(i);
			if (path.startsWith(prefix))
				continue;
			paths.add(path);
		}

		ArrayList excluded = this.backupSet.getExcludedFiles();
		for (int i = 0; i < excluded.size(); i++)
		{
			String path = (String) excluded.get(i);
			if (path.startsWith(prefix))
				continue;
			paths.add(path);
		}

		return paths;
	}
	
	/**
	 * The computer node comes first under the root, then the non-file-system shell children in
	 * scan order, then a "/" node if any selected path starts with "/".
	 */
	private ExplorerNode2 createDriveTree()
	{
		FileTreeNode2 root = null;
		FileTreeNode2 computerNode = null;
		File[] driveRoots = null;
		ArrayList otherNodes = new ArrayList();

		File[] fsRoots = IconFactory.getFileSystemView().getRoots();

		// The Java version test is a plain string comparison, so "1.3.1" fails and "1.8.0" passes.
		if ((System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) && (fsRoots != null) && (fsRoots.length > 0))
		{
			// The flag is static, so setting it here affects every `FileTreeNode2`, not only this
			// tree.
			FileTreeNode2.useFileSystemView = true;
			
			File[] children = ExplorerNode2.listFilesOrLibrary(fsRoots[0]);
			if ((children != null) && (children.length > 0))
			{
				for (int i = 0; i < children.length; i++)
				{
					// File-system children are skipped; only shell folders are examined for drive
					// roots.
					if (FileTreeNode2.isFileSystem(children[i]))
					{
						continue;
					}

					File[] grandChildren = ExplorerNode2.listFilesOrLibrary(children[i]);
					// The loop does not stop here, so a later child holding drive roots replaces
					// `computerNode` and `driveRoots`.
					if (hasDriveRoot(grandChildren))
					{
						computerNode = new FileTreeNode2(children[i], this.backupSet, IconFactory.getShellFolderIcon(children[i]), IconFactory.getDisplayName(children[i]), true, false, isMultiCheck(), false);
						driveRoots = grandChildren;
					} else
					{
						FileTreeNode2 node = new FileTreeNode2(children[i], this.backupSet, IconFactory.getShellFolderIcon(children[i]), IconFactory.getDisplayName(children[i]), true, false, isMultiCheck(), true);
						// A lazy placeholder is added only when the folder has content, so empty
						// folders show no expand handle.
						if ((grandChildren != null) && (grandChildren.length > 0))
							node.addLazyChild();
						otherNodes.add(node);
					}
				}

			}

		}

		ArrayList unixPaths = getPathsWithPrefix("/");

		if (unixPaths.size() > 0)
		{
			File unixRoot = new DirectoryAwareFile("/", true);
			// Unlike the other nodes, this one receives the "/" selections so it can resolve them
			// under this root.
			FileTreeNode2 node = new FileTreeNode2(unixRoot, this.backupSet, IconFactory.getDriveIcon("C:\\"), unixRoot.getName(), true, false, isMultiCheck(), true, unixPaths);

			node.addLazyChild();
			otherNodes.add(node);
		}

		// If no computer node was found, a node named after the localized label stands in.
		// populateNode then falls back to File.listRoots() because driveRoots is still null.
		if (computerNode == null)
		{
			String label = Messages.bundle.getMessage("MY_COMPUTER");
			computerNode = new FileTreeNode2(new File(label), this.backupSet, IconFactory.COMPUTER_ICON, label, true, false, isMultiCheck(), false);

		}

		// `populateNode` keeps only drive-letter entries of `driveRoots` and falls back to
		// `File.listRoots()` when none remain.
		populateNode(computerNode, driveRoots);

		root = new FileTreeNode2();
		root.add(computerNode);

		for (int i = 0; i < otherNodes.size(); i++)
		{
			root.add((FileTreeNode2) otherNodes.get(i));
		}

		return root;
	}

	/**
	 * Same scan as `createDriveTree`, but it stops at the first child holding drive roots and
	 * never returns null unless `File.listRoots()` does.
	 */
	public static File[] listDriveRoots()
	{
		File[] driveRoots = null;

		File[] fsRoots = IconFactory.getFileSystemView().getRoots();

		if ((System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) && (fsRoots != null) && (fsRoots.length > 0))
		{
			FileTreeNode2.useFileSystemView = true;
			File[] children = ExplorerNode2.listFilesOrLibrary(fsRoots[0]);
			if ((children != null) && (children.length > 0))
			{
				for (int i = 0; i < children.length; i++)
				{
					if (FileTreeNode2.isFileSystem(children[i]))
					{
						continue;
					}

					File[] grandChildren = ExplorerNode2.listFilesOrLibrary(children[i]);
					if (hasDriveRoot(grandChildren))
					{
						driveRoots = grandChildren;
						break;
					}
				}
			}
		}

		if (driveRoots == null)
		{
			driveRoots = File.listRoots();
		}
		return driveRoots;
	}

	/**
	 * Example: for "\\srv\docs\a", tokens[2] is "srv" and tokens[3] is "docs", so the method
	 * checks whether "<shell folder>\docs on srv" exists.
	 */
	public static boolean isNetworkNeighborPath(String path)
	{
		if (!path.startsWith("\\\\"))
		{
			return false;
		}
		if (cachedShellFolderPath == null)
		{
			ProgressHandler progressHandler = FontDefaults.getProgressHandler();
			if (progressHandler != null)
			{
				// The lookup is retried while the handler or its result is null; an empty result
				// is cached and makes every later call return false.
				cachedShellFolderPath = progressHandler.getSHfolderPath((short) 19);
			}
		}

		if ((cachedShellFolderPath == null) || (cachedShellFolderPath.length() == 0))
		{
			return false;
		}

		String[] tokens = StringUtil.split(path, "\\");
		// With fewer than four tokens the UNC path has no share part to look up.
		if (tokens.length < 4)
			return false;
		// entries in the shell folder are named "<share> on <host>"
		String entryName = tokens[3] + " on " + tokens[2];

		String entryPath = cachedShellFolderPath + File.separator + entryName;

		return new File(entryPath).exists();
	}

	/**
	 * A path counts as contained when it equals a root ignoring case, or lies under a root per
	 * `isChildPath`. It also counts when it lies under the UNC mapping of a type-4 drive root such
	 * as "X:\". In the My Computer view, network neighbour paths always count as contained.
	 */
	public static boolean containsPath(ArrayList roots, String path)
	{
		if ((AppConfig.useMyComputerView) && (isNetworkNeighborPath(path)))
		{
			return true;
		}

		for (int i = 0; i < roots.size(); i++)
		{
			File root = (File) roots.get(i);
			String rootPath = root.getPath();
			if (rootPath.compareToIgnoreCase(path) == 0)
			{
				return true;
			}

			if ((path.startsWith("\\\\")) && (rootPath.endsWith(":\\")))
			{
				if (DriveUtil.getDriveType(rootPath) == 4)
				{
					String uncPath = DriveUtil.getUncPath(rootPath);
					if ((uncPath != null) && (!"".equals(uncPath)))
					{
						if (uncPath.endsWith("\\"))
						{
							// The trailing backslash is dropped so that "\\srv\docs\" compares
							// equal to "\\srv\docs".
							uncPath = uncPath.substring(0, uncPath.length() - 1);
						}

						if (uncPath.equals(path))
						{
							return true;
						}
						if (isChildPath(uncPath, path))
						{
							return true;
						}
					}
				}

			}

			if (isChildPath(rootPath, path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the input array unchanged, possibly null, when nothing is added; otherwise a new
	 * array with the original roots first. Each new root joins `merged`, so later paths it covers
	 * are skipped by `containsPath`.
	 */
	private File[] mergeRoots(File[] roots, ArrayList paths)
	{
		int rootCount = roots == null ? 0 : roots.length;

		ArrayList merged = new ArrayList();
		for (int j = 0; j < rootCount; j++)
		{
			merged.add(roots[j]);
		}

		for (int j = 0; j < paths.size(); j++)
		{
			Object entry = paths.get(j);
			if (!(entry instanceof String)) {
				continue;
			}
			String path = (String) entry;
			if (path.length() == 0) {
				continue;
			}
			if (containsPath(merged, path)) {
				continue;
			}
			if (path.startsWith("/"))
			{
				// Every Unix-style path maps to the single root "/".
				File newRoot = new DirectoryAwareFile("/", true);
				merged.add(newRoot);
			} else if (path.startsWith("\\\\"))
			{
				String[] tokens = StringUtil.split(path, "\\");
				String shareRoot;
				// Example: "\\srv\docs\a\b" becomes root "\\srv\docs"; a path such as "\\srv" with
				// fewer tokens is kept whole.
				shareRoot = tokens.length < 4 ? path : "\\\\" + tokens[2] + "\\" + tokens[3];

				File newRoot = new DirectoryAwareFile(shareRoot, true);
				merged.add(newRoot);
			} else
			{
				int sepIndex = path.indexOf(FileOps.getSeparator(path));
				if ((sepIndex > 0) && (path.length() > 1))
				{
					// For "C:\data\x", sepIndex is 2 and the drive root "C:\" is kept. For "data\x" only
					// "data" is kept. If the separator is absent or first, the whole path stays.
					path = path.substring(0, path.charAt(1) == ':' ? sepIndex + 1 : sepIndex);
				}

				File newRoot = new DirectoryAwareFile(path, true);
				merged.add(newRoot);
			}

		}

		// Growth of the list is the only sign that a root was added, because every original root
		// was copied in first.
		if (merged.size() > rootCount)
		{
			roots = new File[merged.size()];
			for (int j = 0; j < roots.length; j++)
				roots[j] = ((File) merged.get(j));
		}
		return roots;
	}

	/**
	 * Children are the drive-letter entries of `files`, or `File.listRoots()` when there are none,
	 * plus merged non-"/" selections. They are sorted before nodes are built.
	 */
	protected void populateNode(FileTreeNode2 parent, File[] files)
	{
		if (parent == null) return;

		ArrayList driveRoots = new ArrayList();
		if ((files != null) && (files.length > 0))
		{
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (!isDriveRoot(file))
					continue;
				driveRoots.add(file);
			}

		}

		File[] roots;
		if (driveRoots.size() > 0)
		{
			roots = new File[driveRoots.size()];
			for (int i = 0; i < driveRoots.size(); i++)
				roots[i] = ((File) driveRoots.get(i));
		} else
		{
			roots = File.listRoots();
		}
		// "/" selections are left out because `createDriveTree` gives them their own node beside
		// the computer node.
		roots = mergeRoots(roots, getPathsWithoutPrefix("/"));

		if ((roots == null) || (roots.length <= 0)) return;
		ArrayUtil.sort(roots);
		for (int i = 0; i < roots.length; i++)
		{
			Icon icon = null;
			String path = "";
			String name = "";
			int driveType;
			if ((roots[i] instanceof DirectoryAwareFile))
			{
				name = roots[i].getName();
				icon = IconFactory.getDriveIcon("C:\\");
			} else
			{
				name = IconFactory.getDisplayName(roots[i]);
				icon = IconFactory.getFileIcon(roots[i]);
			}
			path = roots[i].getPath();

			driveType = DriveUtil.getDriveType(path);

			if (driveType == 4)
			{
				String uncPath = DriveUtil.getUncPath(path);
				if ((uncPath != null) && (!"".equals(uncPath)))
				{
					// Name and icon were taken from the drive letter first, so the node keeps the
					// drive label while its file becomes the UNC path.
					roots[i] = new File(uncPath);
				}
			}

			FileTreeNode2 node = new FileTreeNode2(roots[i], this.backupSet, icon, name, true, true, isMultiCheck(), true);

			node.addLazyChild();
			parent.add(node);
		}
	}

	public static boolean hasDriveRoot(File[] files)
	{
		if ((files == null) || (files.length <= 0))
			return false;

		for (int i = 0; i < files.length; i++)
		{
			if (isDriveRoot(files[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches "C:" or "C:" followed by `File.separator`; for example "C:\" on Windows has length 3
	 * and passes, while "C:\data" fails.
	 */
	public static boolean isDriveRoot(File file)
	{
		if (file == null)
			return false;
		String path = file.getPath();
		if (path == null)
		{
			return false;
		}

		int rootLength = 2;
		if (path.endsWith(File.separator))
		{
			rootLength = 3;
		}

		if ((path.length() == rootLength) && (path.charAt(1) == ':'))
		{
			return true;
		}
		return false;
	}

	/**
	 * Searches depth first, loading and expanding each visited parent in the view, and descends
	 * only into ancestors of `path` or nodes whose path starts with "::". The first
	 * case-insensitive match is selected and returned. `parent` must not be null.
	 */
	protected ExplorerNode2 findNodeByPath(ExplorerNode2 parent, String path)
	{
		parent.expandChildren();
		this.jExplorerTree.expandPath(new TreePath(parent.getPath()));
		int childCount = parent.getChildCount();
		for (int j = 0; j < childCount; j++)
		{
			TreeNode child = parent.getChildAt(j);
			if (!(child instanceof ExplorerNode2)) {
				continue;
			}
			ExplorerNode2 node = (ExplorerNode2) child;

			Object userObject = node.getUserObject();
			if (!(userObject instanceof File)) {
				continue;
			}
			String nodePath = ((File) userObject).getPath();
			if (nodePath == null) {
				continue;
			}
			if (nodePath.compareToIgnoreCase(path) == 0)
			{
				this.jExplorerTree.setSelectionPath(new TreePath(node.getPath()));
				return node;
			}

			if ((JTreeExplorer.isChildPath(nodePath, path)) || (nodePath.startsWith("::")))
			{
				ExplorerNode2 found = findNodeByPath(node, path);
				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * Shared by every instance and filled on demand by `isNetworkNeighborPath`.
	 */
	private static String cachedShellFolderPath = null;
	private static final String DEBUG_FLAG = "com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer.debug";
	/**
	 * Read once when the class loads; only the value "true", in any case, turns it on.
	 */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty(DEBUG_FLAG));

	public static class FileExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
	{
		protected String getItemTooltip(ExplorerNode2 node)
		{
			String tooltip = super.getItemTooltip(node);

			Object userObject = null;
			if (node != null)
			{
				userObject = node.getUserObject();
			}
			if ((userObject != null) && ((userObject instanceof File)))
			{
				File file = (File) userObject;
				// For a link the tooltip becomes, for example, "docs -> /data/docs", using the
				// canonical path of its native file.
				if (FileOps.isLink(file))
				{
					NativeFile nativeFile = FileOps.getNativeFile(file.getPath(), false);
					tooltip = tooltip + " -> " + nativeFile.getCanonicalPath();
				}
			}

			return tooltip;
		}

		protected FileExplorerTreeCellRenderer()
		{
		}
	}
}
