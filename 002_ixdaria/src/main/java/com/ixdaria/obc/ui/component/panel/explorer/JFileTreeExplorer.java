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

public class JFileTreeExplorer extends JTreeExplorer
{

	/**
	 * Any exception from initTree is printed and swallowed, so the explorer is still built, just
	 * without the hidden root or file renderer.
	 */
	public JFileTreeExplorer(boolean paramBoolean)
	{
		super(paramBoolean);
		try
		{
			initTree();
		} catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}

	private void initTree()
	{
		jExplorerTree.setRootVisible(false);
		jExplorerTree.setCellRenderer(new JFileTreeExplorer$FileExplorerTreeCellRenderer());
	}

	/**
	 * Without the My Computer view, the top level holds the file system roots plus one root for
	 * every included or excluded path not under any of them. Then it is sorted, and each root gets
	 * a placeholder child so it can expand lazily.
	 */
	protected ExplorerNode2 createRootNode()
	{
		if (AppConfig.useMyComputerView)
		{
			return createDriveTree();
		}

		FileTreeNode2 localFileTreeNode2 = new FileTreeNode2();

		File[] arrayOfFile = IconFactory.getFileSystemView().getRoots();
		ArrayList localArrayList = new ArrayList();
		localArrayList.addAll(this.backupSet.getIncludedFiles());
		localArrayList.addAll(this.backupSet.getExcludedFiles());
		// This lets a saved selection on a drive or share that is not listed still show up, and it
		// can be deselected. mergeRoots hands back the same array, possibly null, when it adds
		// nothing.
		arrayOfFile = mergeRoots(arrayOfFile, localArrayList);

		if (arrayOfFile != null)
		{
			ArrayUtil.sort(arrayOfFile);
			for (int i = 0; i < arrayOfFile.length; i++)
			{
				String str = arrayOfFile[i].getPath();
				Icon localIcon = null;
				FileTreeNode2 localFileTreeNode21 = null;
				if ((arrayOfFile[i] instanceof DirectoryAwareFile))
				{
					localIcon = IconFactory.getDriveIcon("/");
				} else
				{
					localIcon = IconFactory.getFileIcon(arrayOfFile[i]);
				}
				localFileTreeNode21 = new FileTreeNode2(arrayOfFile[i], this.backupSet, localIcon, str, true, true, isMultiCheck(), true);
				localFileTreeNode21.addLazyChild();
				localFileTreeNode2.add(localFileTreeNode21);
			}

		}

		return localFileTreeNode2;
	}

	/**
	 * Included paths come first, then excluded ones. A path in both lists appears twice.
	 */
	private ArrayList getPathsWithPrefix(String paramString)
	{
		ArrayList localArrayList = new ArrayList();
		ArrayList localArrayList1 = this.backupSet.getIncludedFiles();
		for (int i = 0; i < localArrayList1.size(); i++)
		{
			String str = (String) localArrayList1.get(i);
			if (!str.startsWith(paramString))
				continue;
			localArrayList.add(str);
		}

		ArrayList localArrayList2 = this.backupSet.getExcludedFiles();
		for (int i = 0; i < localArrayList2.size(); i++)
		{
			String str = (String) localArrayList2.get(i);
			if (!str.startsWith(paramString))
				continue;
			localArrayList.add(str);
		}

		return localArrayList;
	}

	private ArrayList getPathsWithoutPrefix(String paramString)
	{
		ArrayList localArrayList = new ArrayList();

		ArrayList localArrayList1 = this.backupSet.getIncludedFiles();
		for (int i = 0; i < localArrayList1.size(); i++)
		{
			String str = (String) localArrayList1.get(i);
			if (str.startsWith(paramString))
				continue;
			localArrayList.add(str);
		}

		ArrayList localArrayList2 = this.backupSet.getExcludedFiles();
		for (int i = 0; i < localArrayList2.size(); i++)
		{
			String str = (String) localArrayList2.get(i);
			if (str.startsWith(paramString))
				continue;
			localArrayList.add(str);
		}

		return localArrayList;
	}
	
	/**
	 * The children of the first file system root are scanned. A non-file-system child whose own
	 * children include a drive root becomes the computer node, and the last such match wins. Other
	 * non-file-system children become top-level nodes after it. These get a placeholder only if
	 * they have children.
	 */
	private ExplorerNode2 createDriveTree()
	{
		FileTreeNode2 localFileTreeNode2 = null;
		FileTreeNode2 localFileTreeNode21 = null;
		File[] arrayOfFile1 = null;
		ArrayList localArrayList = new ArrayList();

		File[] arrayOfFile2 = IconFactory.getFileSystemView().getRoots();

		if ((System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) && (arrayOfFile2 != null) && (arrayOfFile2.length > 0))
		{
			// This static flag affects every FileTreeNode2, not just this tree.
			FileTreeNode2.useFileSystemView = true;
			
			File[] arrayOfFile3 = ExplorerNode2.listFilesOrLibrary(arrayOfFile2[0]);
			if ((arrayOfFile3 != null) && (arrayOfFile3.length > 0))
			{
				for (int i = 0; i < arrayOfFile3.length; i++)
				{
					if (FileTreeNode2.isFileSystem(arrayOfFile3[i]))
					{
						continue;
					}

					File[] arrayOfFile4 = ExplorerNode2.listFilesOrLibrary(arrayOfFile3[i]);
					if (hasDriveRoot(arrayOfFile4))
					{
						FileTreeNode2 localFileTreeNode23 = new FileTreeNode2(arrayOfFile3[i], this.backupSet, IconFactory.getShellFolderIcon(arrayOfFile3[i]), IconFactory.getDisplayName(arrayOfFile3[i]), true, false, isMultiCheck(), false);

						localFileTreeNode21 = localFileTreeNode23;
						arrayOfFile1 = arrayOfFile4;
					} else
					{
						FileTreeNode2 localFileTreeNode22 = new FileTreeNode2(arrayOfFile3[i], this.backupSet, IconFactory.getShellFolderIcon(arrayOfFile3[i]), IconFactory.getDisplayName(arrayOfFile3[i]), true, false, isMultiCheck(), true);
						if ((arrayOfFile4 != null) && (arrayOfFile4.length > 0))
							localFileTreeNode22.addLazyChild();
						localArrayList.add(localFileTreeNode22);
					}
				}

			}

		}

		// Unix-style selections get one "/" node so they remain reachable in this view.
		ArrayList localArrayList2 = getPathsWithPrefix("/");

		if (localArrayList2.size() > 0)
		{
			File localFile1 = new DirectoryAwareFile("/", true);
			FileTreeNode2 localFileTreeNode22 = new FileTreeNode2(localFile1, this.backupSet, IconFactory.getDriveIcon("C:\\"), localFile1.getName(), true, false, isMultiCheck(), true, localArrayList2);

			localFileTreeNode22.addLazyChild();
			localArrayList.add(localFileTreeNode22);
		}

		// If no computer node was found, a node named after the localized label stands in.
		// populateNode then falls back to File.listRoots() because arrayOfFile1 is still null.
		if (localFileTreeNode21 == null)
		{
			String str = Messages.bundle.getMessage("MY_COMPUTER");
			localFileTreeNode21 = new FileTreeNode2(new File(str), this.backupSet, IconFactory.COMPUTER_ICON, str, true, false, isMultiCheck(), false);

		}

		populateNode(localFileTreeNode21, arrayOfFile1);

		localFileTreeNode2 = new FileTreeNode2();
		localFileTreeNode2.add(localFileTreeNode21);

		for (int i = 0; i < localArrayList.size(); i++)
		{
			localFileTreeNode2.add((FileTreeNode2) localArrayList.get(i));
		}

		return localFileTreeNode2;
	}

	/**
	 * Uses the same search as createDriveTree, but stops at the first match and falls back to
	 * File.listRoots().
	 */
	public static File[] listDriveRoots()
	{
		File[] arrayOfFile1 = null;

		File[] arrayOfFile2 = IconFactory.getFileSystemView().getRoots();

		if ((System.getProperty("java.version").compareToIgnoreCase("1.4") >= 0) && (arrayOfFile2 != null) && (arrayOfFile2.length > 0))
		{
			FileTreeNode2.useFileSystemView = true;
			File[] arrayOfFile3 = ExplorerNode2.listFilesOrLibrary(arrayOfFile2[0]);
			if ((arrayOfFile3 != null) && (arrayOfFile3.length > 0))
			{
				for (int i = 0; i < arrayOfFile3.length; i++)
				{
					if (FileTreeNode2.isFileSystem(arrayOfFile3[i]))
					{
						continue;
					}

					File[] arrayOfFile4 = ExplorerNode2.listFilesOrLibrary(arrayOfFile3[i]);
					if (hasDriveRoot(arrayOfFile4))
					{
						arrayOfFile1 = arrayOfFile4;
						break;
					}
				}
			}
		}

		if (arrayOfFile1 == null)
		{
			arrayOfFile1 = File.listRoots();
		}
		return arrayOfFile1;
	}

	/**
	 * Only paths of the form \\host\share\... are checked, and only while the shell folder path is
	 * known.
	 */
	public static boolean isNetworkNeighborPath(String paramString)
	{
		if (!paramString.startsWith("\\\\"))
		{
			return false;
		}
		// A null path is fetched again on the next call, but an empty one is cached. Once cached
		// empty, this keeps returning false.
		if (cachedShellFolderPath == null)
		{
			ProgressHandler localProgressHandler = FontDefaults.getProgressHandler();
			if (localProgressHandler != null)
			{
				cachedShellFolderPath = localProgressHandler.getSHfolderPath((short) 19);
			}
		}

		if ((cachedShellFolderPath == null) || (cachedShellFolderPath.length() == 0))
		{
			return false;
		}

		String[] arrayOfString = StringUtil.split(paramString, "\\");
		if (arrayOfString.length < 4)
			return false;
		// entries in the shell folder are named "<share> on <host>"
		String str1 = arrayOfString[3] + " on " + arrayOfString[2];

		String str2 = cachedShellFolderPath + File.separator + str1;

		return new File(str2).exists();
	}

	/**
	 * A path is covered when it is the network-neighbour form, equals a root ignoring case, lies
	 * under a root, or is a UNC path under the UNC target of a type-4 drive root.
	 */
	public static boolean containsPath(ArrayList paramArrayList, String paramString)
	{
		if ((AppConfig.useMyComputerView) && (isNetworkNeighborPath(paramString)))
		{
			return true;
		}

		for (int i = 0; i < paramArrayList.size(); i++)
		{
			File localFile = (File) paramArrayList.get(i);
			String str = localFile.getPath();
			if (str.compareToIgnoreCase(paramString) == 0)
			{
				return true;
			}

			if ((paramString.startsWith("\\\\")) && (str.endsWith(":\\")))
			{
				if (DriveUtil.getDriveType(str) == 4)
				{
					String str1 = DriveUtil.getUncPath(str);
					if ((str1 != null) && (!"".equals(str1)))
					{
						if (str1.endsWith("\\"))
						{
							// A trailing backslash is dropped so "\\host\share\" compares equal to
							// "\\host\share".
							str1 = str1.substring(0, str1.length() - 1);
						}

						if (str1.equals(paramString))
						{
							return true;
						}
						if (isChildPath(str1, paramString))
						{
							return true;
						}
					}
				}

			}

			if (isChildPath(str, paramString))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each non-empty string path not yet covered by the list adds a DirectoryAwareFile root. A new
	 * root counts as covered for later paths, so each root is added only once.
	 */
	private File[] mergeRoots(File[] paramArrayOfFile, ArrayList paramArrayList)
	{
		int i = paramArrayOfFile == null ? 0 : paramArrayOfFile.length;

		ArrayList localArrayList = new ArrayList();
		for (int j = 0; j < i; j++)
		{
			localArrayList.add(paramArrayOfFile[j]);
		}

		for (int j = 0; j < paramArrayList.size(); j++)
		{
			Object localObject = paramArrayList.get(j);
			if (!(localObject instanceof String)) {
				continue;
			}
			String str = (String) localObject;
			if (str.length() == 0) {
				continue;
			}
			if (containsPath(localArrayList, str)) {
				continue;
			}
			if (str.startsWith("/"))
			{
				File localFile = new DirectoryAwareFile("/", true);
				localArrayList.add(localFile);
			} else if (str.startsWith("\\\\"))
			{
				String[] arrayOfString = StringUtil.split(str, "\\");
				String str1;
				// For \\host\share\dir, tokens 2 and 3 are host and share, so the root kept is
				// \\host\share. With fewer than four tokens the whole string is used.
				str1 = arrayOfString.length < 4 ? str : "\\\\" + arrayOfString[2] + "\\" + arrayOfString[3];

				File localFile1 = new DirectoryAwareFile(str1, true);
				localArrayList.add(localFile1);
			} else
			{
				int k = str.indexOf(FileOps.getSeparator(str));
				if ((k > 0) && (str.length() > 1))
				{
					// For "C:\data\x", k is 2 and the drive root "C:\" is kept. For "data\x" only
					// "data" is kept. If the separator is absent or first, the whole path stays.
					str = str.substring(0, str.charAt(1) == ':' ? k + 1 : k);
				}

				File localFile2 = new DirectoryAwareFile(str, true);
				localArrayList.add(localFile2);
			}

		}

		if (localArrayList.size() > i)
		{
			paramArrayOfFile = new File[localArrayList.size()];
			for (int j = 0; j < paramArrayOfFile.length; j++)
				paramArrayOfFile[j] = ((File) localArrayList.get(j));
		}
		return paramArrayOfFile;
	}

	/**
	 * Children are the drive roots among the given files, or File.listRoots() when there are none.
	 * Non-"/" saved paths are merged in, the result is sorted, and each child gets a placeholder.
	 */
	protected void populateNode(FileTreeNode2 paramFileTreeNode2, File[] paramArrayOfFile)
	{
		if (paramFileTreeNode2 == null) return;

		ArrayList localArrayList = new ArrayList();
		if ((paramArrayOfFile != null) && (paramArrayOfFile.length > 0))
		{
			for (int i = 0; i < paramArrayOfFile.length; i++)
			{
				File localFile = paramArrayOfFile[i];
				if (!isDriveRoot(localFile))
					continue;
				localArrayList.add(localFile);
			}

		}

		File[] arrayOfFile;
		if (localArrayList.size() > 0)
		{
			arrayOfFile = new File[localArrayList.size()];
			for (int i = 0; i < localArrayList.size(); i++)
				arrayOfFile[i] = ((File) localArrayList.get(i));
		} else
		{
			arrayOfFile = File.listRoots();
		}
		arrayOfFile = mergeRoots(arrayOfFile, getPathsWithoutPrefix("/"));

		if ((arrayOfFile == null) || (arrayOfFile.length <= 0)) return;
		ArrayUtil.sort(arrayOfFile);
		for (int i = 0; i < arrayOfFile.length; i++)
		{
			Icon localIcon = null;
			String str1 = "";
			String str2 = "";
			int j;
			if ((arrayOfFile[i] instanceof DirectoryAwareFile))
			{
				str2 = arrayOfFile[i].getName();
				localIcon = IconFactory.getDriveIcon("C:\\");
			} else
			{
				str2 = IconFactory.getDisplayName(arrayOfFile[i]);
				localIcon = IconFactory.getFileIcon(arrayOfFile[i]);
			}
			str1 = arrayOfFile[i].getPath();

			// The name and icon are taken from the drive letter, but a type-4 drive's node file is
			// swapped for its UNC path.
			j = DriveUtil.getDriveType(str1);

			if (j == 4)
			{
				String str = DriveUtil.getUncPath(str1);
				if ((str != null) && (!"".equals(str)))
				{
					arrayOfFile[i] = new File(str);
				}
			}

			FileTreeNode2 localFileTreeNode2 = new FileTreeNode2(arrayOfFile[i], this.backupSet, localIcon, str2, true, true, isMultiCheck(), true);

			localFileTreeNode2.addLazyChild();
			paramFileTreeNode2.add(localFileTreeNode2);
		}
	}

	public static boolean hasDriveRoot(File[] paramArrayOfFile)
	{
		if ((paramArrayOfFile == null) || (paramArrayOfFile.length <= 0))
			return false;

		for (int i = 0; i < paramArrayOfFile.length; i++)
		{
			if (isDriveRoot(paramArrayOfFile[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "C:" matches with length 2, and "C:\" matches with length 3 when the separator is
	 * "\". "C:\x" does not.
	 */
	public static boolean isDriveRoot(File paramFile)
	{
		if (paramFile == null)
			return false;
		String str = paramFile.getPath();
		if (str == null)
		{
			return false;
		}

		int i = 2;
		if (str.endsWith(File.separator))
		{
			i = 3;
		}

		if ((str.length() == i) && (str.charAt(1) == ':'))
		{
			return true;
		}
		return false;
	}

	protected ExplorerNode2 findNodeByPath(ExplorerNode2 paramExplorerNode21, String paramString)
	{
		// Children are loaded lazily, so the node is expanded first. Otherwise only the
		// placeholder would be scanned.
		paramExplorerNode21.expandChildren();
		this.jExplorerTree.expandPath(new TreePath(paramExplorerNode21.getPath()));
		int i = paramExplorerNode21.getChildCount();
		for (int j = 0; j < i; j++)
		{
			TreeNode localTreeNode = paramExplorerNode21.getChildAt(j);
			if (!(localTreeNode instanceof ExplorerNode2)) {
				continue;
			}
			ExplorerNode2 localExplorerNode22 = (ExplorerNode2) localTreeNode;

			Object localObject = localExplorerNode22.getUserObject();
			if (!(localObject instanceof File)) {
				continue;
			}
			String str = ((File) localObject).getPath();
			if (str == null) {
				continue;
			}
			if (str.compareToIgnoreCase(paramString) == 0)
			{
				this.jExplorerTree.setSelectionPath(new TreePath(localExplorerNode22.getPath()));
				return localExplorerNode22;
			}

			// Nodes whose path starts with "::" are searched into as well, since isChildPath alone
			// does not lead there.
			if ((JTreeExplorer.isChildPath(str, paramString)) || (str.startsWith("::")))
			{
				ExplorerNode2 localExplorerNode21 = findNodeByPath(localExplorerNode22, paramString);
				if (localExplorerNode21 != null)
				{
					return localExplorerNode21;
				}
			}
		}

		return null;
	}

	private static String cachedShellFolderPath = null;
	private static final String DEBUG_FLAG = "com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer.debug";
	public static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty(DEBUG_FLAG));
}
