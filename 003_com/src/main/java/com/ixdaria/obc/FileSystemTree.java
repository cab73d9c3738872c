/*
 * Shows the local file system as a tree with its root hidden. On Windows the tree is built from
 * the shell view: a computer node holding drive roots, plus sibling nodes for the other top-level
 * shell folders. loadRoots walks the children of the first file system view root and picks the
 * folder whose listing contains drive roots as the computer node. The remaining folders become
 * separate nodes. addRootChildren then fills the computer node with drives filtered by type.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class FileSystemTree extends BasePanel
{
    public FileSystemTree()
    {
        // The root is hidden so its children appear as the first level of the tree.
        tree.setRootVisible(false);
        refreshTree();
    }

    /**
     * Returns the File path held by the selected node, or "" when the node is not a FileTreeNode
     * or holds no File.
     */
    public final String getSelectedName()
    {
        TreePath treePath = tree.getSelectionPath();
        Object anObj = treePath.getLastPathComponent();
        if (!(anObj instanceof FileTreeNode)) {
            return "";
        }
        FileTreeNode treeNode = (FileTreeNode)anObj;
        Object userObj = treeNode.getUserObject();
        if (userObj instanceof File) {
            return ((File)userObj).getPath();
        }
        return "";
    }

    public final void selectPath(String basePath)
    {
        // path preselection is not supported
    }

    protected final FileTreeNode createRootNode()
    {
        // On other systems a bare FileTreeNode2 is returned, without the drive and folder scan
        // below.
        if (!SystemEnvironment.IS_WINDOWS) {
            return new FileTreeNode2();
        }
        return loadRoots();
    }

    private final FileTreeNode loadRoots()
    {
        FileTreeNode2 rootNode = new FileTreeNode2();

        FileTreeNode2 computerNode = null;
        File[] directRoots = null;
        ArrayList networkNodes = new ArrayList();

        File roots[] = FileIcons.getFileSystemView().getRoots();

        // The version test compares strings lexically; e.g. "1.8.0" and "11" both compare at or
        // above "1.4". Passing it also sets the static useFileSystemView flag shared by
        // FileTreeNode2.
        if ((System.getProperty("java.version")).compareToIgnoreCase("1.4") >= 0 && roots != null && roots.length > 0) {
            FileTreeNode2.useFileSystemView = true;

            File[] children = FileTreeNode.listFilesSafe(roots[0]);
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    // Children for which FileTreeNode2.isFileSystemFile holds are skipped, so only
                    // the others become top-level nodes.
                    if (FileTreeNode2.isFileSystemFile(children[i])) {
                        continue;
                    }

                    File[] folderChildren = FileTreeNode.listFilesSafe(children[i]);
                    // A folder whose listing holds a drive root becomes the computer node, and its
                    // listing is kept for addRootChildren; if several folders match, the last one
                    // wins.
                    if (FileTreeExplorer.hasDriveRoot(folderChildren)) {
                        computerNode = new FileTreeNode2(children[i], null, FileIcons.getFileIcon(children[i]),
                                                    FileIcons.getDisplayName(children[i]), true, false, false);
                        directRoots = folderChildren;
                    }
                    else {
                        FileTreeNode2 folderNode = new FileTreeNode2(children[i], null, FileIcons.getFileIcon(children[i]),
                                                    FileIcons.getDisplayName(children[i]), true, false, true);
                        // A lazy child is added only when the folder's listing is non-empty.
                        if (folderChildren != null && folderChildren.length > 0) {
                            folderNode.addLazyChild();
                        }
                        networkNodes.add(folderNode);
                    }
                }
            }
        }

        // Fallback when the scan is skipped or finds no folder holding drives. The node is named
        // by the localized computer label, and directRoots stays null, so addRootChildren falls
        // back to File.listRoots.
        if (computerNode == null) {
            String myComputer = UIRes.res.getMessage("MY_COMPUTER");
            computerNode = new FileTreeNode2(new File(myComputer), null, FileIcons.computerIcon,
                                                myComputer, true, false, false);
        }
        addRootChildren(computerNode, directRoots);
        rootNode.add(computerNode);

        // The other folders are added after the computer node, in listing order.
        for (int i = 0; i < networkNodes.size(); i++) {
            rootNode.add((FileTreeNode2)networkNodes.get(i));
        }
        return rootNode;
    }


    /**
     * Adds one node per accepted drive under root. The given files are first filtered to drive
     * roots; if none remain, all file system roots are used instead. Drives are then kept by
     * DriveUtil type: 3 always, 2 only when free space is non-zero, and 4 with its path replaced
     * by a UNC name when one is returned. Any other type is dropped.
     */
    protected final void addRootChildren(FileTreeNode2 root, File[] iRoots)
    {
        if (root == null) {
            return;
        }
        ArrayList driveRoots = new ArrayList();

        // collect the given files that are drive roots
        if (iRoots != null && iRoots.length > 0)
        {
            for (int i = 0; i < iRoots.length; i++)
            {
                File iDrive = iRoots[i];
                if (!FileTreeExplorer.isDriveRoot(iDrive)) {
                    continue;
                }
                driveRoots.add(iDrive);
            }
        }

        File[] realRoots = null;
        if (driveRoots.size() > 0) {
            realRoots = (File[]) driveRoots.toArray(new File[0]);
        }
        else {
            realRoots = File.listRoots();
        }

        if (realRoots != null && realRoots.length > 0) {
            // The array is sorted in place before nodes are built, so node order follows
            // ArraySorter.sortFilesByDate.
            ArraySorter.sortFilesByDate(realRoots);

            for (int i = 0; i < realRoots.length; i++) {
                String rootName = FileIcons.getDisplayName(realRoots[i]);
                Icon rootIcon = FileIcons.getRootIconForFile(realRoots[i]);
                String rootPath = realRoots[i].getPath();
                int driveType = DriveUtil.getDriveType(rootPath);

                switch (driveType)
                {
                    case 3:
                        break;
                    case 2:
                        if (DriveUtil.getFreeSpace(rootPath) == 0) {
                            // continue skips adding a node for this drive.
                            continue;
                        }
                        break;
                    case 4:
                        // replace the original path with the UNC when one is found
                        String unc = DriveUtil.getUNC(rootPath);
                        if (unc != null && !"".equals(unc)) {
                            // Name and icon were taken before this replacement, so only the node's
                            // file changes, not its label or icon.
                            realRoots[i] = new File(unc);
                        }
                        break;
                    default:
                        continue;
                }
                root.add(new FileTreeNode2(realRoots[i], null, rootIcon, rootName, true, false, false));
            }
        }
    }

}
