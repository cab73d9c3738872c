/*
 * Tree node for browsing backed-up virtual machine entries when choosing what to restore. It is
 * built on PathExplorerNode with a DecryptSet and a RestoreOption. Children are made through
 * createRestoreNode, so the whole subtree is of this type and shares one restore option. Selection
 * checks, restorability and the gathering of restore items call VddkRestoreNode's static helpers,
 * so the desktop-host rules, the alternate-location rule and the dropping of duplicate .vddk files
 * match between the two node kinds. Floppy, hard disk and VDDK disk entries never load children.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.backup.DecryptSet;
import com.ixdaria.backup.ObjectType;
import com.ixdaria.backup.RestoreContext;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.backup.RestoreOption;
import com.ixdaria.backup.RestoreSet;
import com.ixdaria.obc.ui.UIResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public class AlternateVmRestoreNode extends PathExplorerNode
{
    /**
     * Handed to every child this node creates; when null, the alternate-location selection check
     * is skipped.
     */
    protected RestoreOption restoreOption;

    public AlternateVmRestoreNode(FileEntry file, DecryptSet set, RestoreOption ro, String newPath)
    {
        super(file, set, newPath);
        restoreOption = ro;
    }

    public AlternateVmRestoreNode(FileEntry file, DecryptSet set, RestoreOption ro, Icon icon, String name, boolean isOpen, boolean isLeaf, boolean isDir, boolean expandable)
    {
        super(file, set, icon, name, isOpen, isLeaf, isDir, expandable);
        restoreOption = ro;
    }

    protected void checkSelectable() throws UploadBase
    {
        // Only restores to an alternate location are limited. Once the restore set already has
        // selected items, this file passes only if restoreSet.isExistingVm accepts it. Otherwise
        // UploadBase is thrown with the one-VM-only message, and the base check never runs.
        if (restoreOption != null && !restoreOption.isRestoreToOriginalLocation())
        {
            FileEntry file = getRestoreFile();
            // Without a restore set or restore file the method returns early, so the base class
            // check is skipped as well.
            if (restoreSet == null || file == null)
            {
                return;
            }

            ArrayList selectedNodes;
            boolean isExistingVmuuid = false;
            selectedNodes = restoreSet.getSelectedItems();

            // A null or empty selection lets the first item through, whatever VM it belongs to.
            if (selectedNodes != null && !selectedNodes.isEmpty())
            {
                isExistingVmuuid = restoreSet.isExistingVm(file);

                if (!isExistingVmuuid)
                {
                    throw new UploadBase(UIResources.messages.getMessage("VMWARE_RESTORE_ALTERNATE_ALLOW_ONE_VM_ONLY_MSG"));
                }
            }
        }

        super.checkSelectable();
    }

    protected String getDisplayText(FileEntry file, String path)
    {
        String displayName = file.getDisplayName();
        // A display name made only of whitespace counts as missing, just like null.
        if (displayName != null && !"".equals(displayName.trim()))
        {
            return displayName;
        }

        // no display name, default to base class implementation
        return super.getDisplayText(file, path);
    }

    protected Icon getFileIcon(FileEntry file, String path)
    {
        if (file == null)
        {
            return FileSystemIcons.FILE_ICON;
        }

        // handle special VM folder icons
        String extType = file.getExtType();
        // For a HYPERVISOR_NODE entry the icon is looked up by the restore set's host name instead
        // of a path. Every other type, or a missing restore set, uses the file's full path.
        return JVMwareTreeRestorer.getRestoreIcon(restoreSet != null && "HYPERVISOR_NODE".equals(extType) ? restoreSet.getHostName() : file.getFullPath(), extType);
    }

    protected ExplorerNode createRestoreNode(FileEntry child)
    {
        String parentPath = "";
        // A node whose user object is not a FileEntry gives its children an empty parent path.
        if (userObject instanceof FileEntry)
        {
            parentPath = ((FileEntry) userObject).getFullPath();
        }

        // Passing this node's restoreOption keeps the whole subtree under the same rules. A
        // non-null restoreSet must be a DecryptSet for this cast to succeed.
        return new AlternateVmRestoreNode(child, (DecryptSet) restoreSet, restoreOption, parentPath);
    }

    public void loadChildNodes()
    {
        // The instanceof test comes first, so the FileEntry casts later in this condition only run
        // on a FileEntry.
        if (userObject == null || !(userObject instanceof FileEntry) || ObjectType.VmFloppyDrive.toString().equals(((FileEntry) userObject).getExtType()) || ObjectType.VmHardDisk.toString().equals(((FileEntry) userObject).getExtType()) || ObjectType.VddkVmHardDisk.toString().equals(((FileEntry) userObject).getExtType()))
        {
            return; // ignore load items from any VM floppy drive / VM hard disk / VDDK disk
        }

        super.loadChildNodes();
    }

    /**
     * Checks whether this node may be chosen for restore.
     */
    public boolean isRestorable()
    {
        // Both the base rule and VddkRestoreNode.isRestoreAllowed must agree. For example, an
        // entry of type VddkFile under a desktop host is refused even when the base class allows
        // it.
        return super.isRestorable() && VddkRestoreNode.isRestoreAllowed(restoreSet, restoreOption, userObject);
    }

    /**
     * Links each child file to the given parent.
     */
    public Collection getChildFiles(FileEntry parent)
    {
        if (parent == null)
        {
            return null;
        }

        // Each returned child is passed to JVMwareTreeRestorer.prepareRestoreFile and gets parent
        // as its parent restore file; the same collection is returned.
        Collection c = super.getChildFiles(parent);
        return VddkRestoreNode.linkToParent(parent, c);
    }

    protected int collectUniqueVddk(RestoreSet rs, List vctItems, String parentPath, String outputDirPath, RestoreContext context, String password, String desPath, String toDirectory)
    {
        // The caller's offset and length are not used here: the base class is asked with offset 0
        // and length -1. Older copies of .vddk files are then removed from vctItems, and the count
        // drops by one for each removal.
        int returnCount = super.collectRestorableItems(rs, vctItems, parentPath, outputDirPath, 0, -1, context, password, desPath, toDirectory);

        return VddkRestoreNode.removeDuplicateVddk(vctItems, returnCount);
    }

    /**
     * Collects the items of this node that are to be restored.
     */
    protected int collectRestorableItems(RestoreSet rs, List vctItems, String parentPath, String outputDirPath, int iOffset, int iLength, RestoreContext context, String password, String desPath,
                                         String toDirectory)
    {
        // Floppy drive entries, and user objects that are not a FileEntry, add nothing and report
        // a count of 0.
        if (userObject == null || !(userObject instanceof FileEntry) || ObjectType.VmFloppyDrive.toString().equals(((FileEntry) userObject).getExtType()))
        {
            return 0;
        }

        if (ObjectType.VddkVmHardDisk.toString().equals(((FileEntry) userObject).getExtType()))
        {
            // A VDDK disk node collects its items and keeps only the newest .vddk entry among
            // them.
            return collectUniqueVddk(rs, vctItems, parentPath, outputDirPath, context, password, desPath, toDirectory);
        }
        else
        {
            int returnCount = super.collectRestorableItems(rs, vctItems, parentPath, outputDirPath, iOffset, iLength, context, password, desPath, toDirectory);
            // Every other node prepares each element of vctItems for restore, including elements
            // that were there before this call, and returns the count unchanged.
            return VddkRestoreNode.prepareRestoreItems(vctItems, returnCount);
        }
    }
}
