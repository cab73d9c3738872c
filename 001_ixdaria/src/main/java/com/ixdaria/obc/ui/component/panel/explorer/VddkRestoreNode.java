/*
 * Explorer node over a RestoreSet for picking virtual machine entries to restore. It also holds
 * static rules that AlternateVmRestoreNode calls. isRestoreAllowed decides which entry types may
 * be picked under a desktop host. linkToParent ties listed children to their parent file.
 * removeDuplicateVddk keeps a single .vddk entry in a collected list, and prepareRestoreItems
 * passes every collected item to JVMwareTreeRestorer. collectRestorableItems chooses between these
 * last two by the ext type of the node's own entry. Child nodes are created as this class with the
 * same restore option.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;
import com.ixdaria.backup.ObjectType;
import com.ixdaria.backup.RestoreContext;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.backup.RestoreOption;
import com.ixdaria.backup.RestoreSet;
import com.ixdaria.backup.VmHost;
import com.ixdaria.obc.ui.UIResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class VddkRestoreNode extends ExplorerNode
{
    protected RestoreOption restoreOption;

    public VddkRestoreNode(FileEntry file, RestoreSet rs, RestoreOption ro, String newPath)
    {
        super(file, rs, newPath);
        restoreOption = ro;
    }

    public VddkRestoreNode(FileEntry file, RestoreSet rs, RestoreOption ro, Icon icon, String text, boolean isOpen, boolean isLeaf, boolean isDir, boolean expandable)
    {
        super(file, rs, icon, text, isOpen, isLeaf, isDir, expandable);
        restoreOption = ro;
    }

    protected void checkSelectable() throws UploadBase
    {
        // With items already selected and an alternate location chosen, a file that
        // restoreSet.isExistingVm does not accept makes this throw UploadBase before the base
        // check runs.
        if (restoreOption != null && !restoreOption.isRestoreToOriginalLocation())
        {
            FileEntry file = getRestoreFile();
            // An early return here also skips super.checkSelectable.
            if (restoreSet == null || file == null)
                return;

            ArrayList selectedNodes;
            boolean isExistingVmuuid = false;
            selectedNodes = restoreSet.getSelectedItems();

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
        // A display name that is blank after trimming falls back to the base class text.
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
        // HYPERVISOR_NODE entries take their icon key from the restore set's host name; all other
        // entries, or a missing restore set, use the file's full path.
        return JVMwareTreeRestorer.getRestoreIcon(restoreSet != null && "HYPERVISOR_NODE".equals(extType) ? restoreSet.getHostName() : file.getFullPath(), extType);
    }

    protected ExplorerNode createRestoreNode(FileEntry child)
    {
        String parentPath = "";
        if (userObject instanceof FileEntry)
        {
            parentPath = ((FileEntry) userObject).getFullPath();
        }

        // Children share this node's restore set and restore option, and get this node's full path
        // as their parent path, or an empty path when the user object is not a FileEntry.
        return new VddkRestoreNode(child, restoreSet, restoreOption, parentPath);
    }

    public void loadChildNodes()
    {
        // The instanceof test runs before the casts, so a non-FileEntry user object stops loading
        // without a ClassCastException.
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
        // Both the base class and isRestoreAllowed must return true for the node to be restorable.
        return super.isRestorable() && isRestoreAllowed(restoreSet, restoreOption, userObject);
    }

    public static boolean isRestoreAllowed(RestoreSet option, RestoreOption restoreOption, Object obj)
    {
        // The first parameter is the restore set whose host name is tested. A null set, or a host
        // that VmHost.isDesktopName rejects, allows every entry.
        if (option != null && VmHost.isDesktopName(option.getHostName()))
        {
            // NOT allowed to restore VDDK file under desktop node
            if ((obj instanceof FileEntry) && ObjectType.VddkFile.toString().equals(((FileEntry) obj).getExtType()))
            {
                return false;
            }

            // For an alternate location, only a FileEntry of type Vm, or of type VddkVm when
            // restoreOption.isVddkEnabled() is true, passes. For example, a VddkVm entry with VDDK
            // disabled gives false.
            if ((restoreOption != null) && !restoreOption.isRestoreToOriginalLocation())
            {
                if (!(obj instanceof FileEntry))
                {
                    return false;
                }

                // allow to restore VM
                if (ObjectType.Vm.toString().equals(((FileEntry) obj).getExtType()))
                {
                    return true;
                }
    
                // allow to restore VDDK VM
                if (restoreOption.isVddkEnabled() && ObjectType.VddkVm.toString().equals(((FileEntry) obj).getExtType()))
                {
                    return true;
                }
    
                // NOT allowed to restore any other item
                return false;
            }
           // On a desktop host, a restore to the original location (or with no restore option)
           // allows every entry except the VddkFile case above.
           return true;
        }
        else
        {
            return true;
        }
    }

    /**
     * Links each child file to the given parent.
     */
    public static Collection linkToParent(FileEntry parent, Collection c)
    {
        // A null parent or a null collection gives null rather than an empty collection.
        if (parent == null || c == null)
            return null;

        Iterator it = c.iterator();
        FileEntry main;

        while (it.hasNext())
        {
            // Every element must be a FileEntry, or a ClassCastException is thrown.
            main = (FileEntry) it.next();
            // Elements are changed in place, and the same collection object is returned to the
            // caller.
            JVMwareTreeRestorer.prepareRestoreFile(main);
            main.setParentRestoreFile(parent);
        }

        return c;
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

        // A null parent returns null before the base class is asked for children.
        Collection c = super.getChildFiles(parent);
        return linkToParent(parent, c);
    }

    /**
     * Keeps only the entry with the highest backup job value among entries of type VddkFile named
     * *.vddk. For example, with [a.vddk job 5, b.vddk job 7, c.txt] and count 3: at index 1, b is
     * newer, so a is removed and the index steps back. The list becomes [b, c.txt] and 2 is
     * returned. Every element must be a FileEntry.
     */
    protected static int removeDuplicateVddk(List vctItems, int returnCount)
    {
        if (vctItems != null && !vctItems.isEmpty())
        {
            FileEntry file;
            FileEntry foundFile = null;

            for (int i = 0; i < vctItems.size(); i++)
            {
                file = (FileEntry) vctItems.get(i);
                // Entries that are not of type VddkFile, or whose name does not end in .vddk in
                // any letter case, stay in the list untouched.
                if (!ObjectType.VddkFile.toString().equals(file.getExtType()) || !file.getName().toLowerCase().endsWith(".vddk"))
                {
                    continue;
                }

                if (foundFile == null)
                {
                    // first encounter of vddk file
                    foundFile = file;
                }
                else
                {
                    // An equal job value counts as newer, so of two copies with the same value the
                    // later one in the list is kept.
                    if (file.getLongBackupJob() >= foundFile.getLongBackupJob())
                    {
                        // restore newer vddk file
                        if (vctItems.remove(foundFile))
                        {
                            // consider already removed successfully
                            i--;
                            // remove(Object) matches by equals and takes out the first match. The
                            // index steps back because later elements shift left, and the count
                            // drops only when something was actually removed.
                            returnCount--;
                        }
                        foundFile = file;
                    }
                    else
                    {
                        // ignore older vddk file
                        if (vctItems.remove(file))
                        {
                            // consider already removed successfully
                            i--;
                            returnCount--;
                        }
                    }
                }
            }
        }

        // return adjusted count
        return returnCount;
    }

    protected int collectUniqueVddk(RestoreSet rs, List vctItems, String parentPath, String outputDirPath, RestoreContext context, String password)
    {
        // Offset 0 and length -1 take the place of any window the caller asked for; duplicates are
        // then dropped from the collected list.
        int returnCount = super.collectRestorableItems(rs, vctItems, parentPath, outputDirPath, 0, -1, context, password);

        return removeDuplicateVddk(vctItems, returnCount);
    }

    /**
     * Every element of vctItems, not only those just collected, goes through
     * JVMwareTreeRestorer.prepareRestoreFile. Elements must be FileEntry objects.
     */
    protected static int prepareRestoreItems(List vctItems, int returnCount)
    {
        if (vctItems != null && !vctItems.isEmpty())
        {
            FileEntry file;

            for (int i = 0; i < vctItems.size(); i++)
            {
                file = (FileEntry) vctItems.get(i);

                JVMwareTreeRestorer.prepareRestoreFile(file);
            }
        }

        // return unmodified count
        return returnCount;
    }

    protected int collectRestorableItems(RestoreSet rs, List vctItems, String parentPath, String outputDirPath, int iOffset, int iLength, RestoreContext context, String password)
    {
        // A user object that is not a FileEntry also yields 0, and this check comes before the
        // casts that follow.
        if (userObject == null || !(userObject instanceof FileEntry) || ObjectType.VmFloppyDrive.toString().equals(((FileEntry) userObject).getExtType()))
        {
            return 0; // ignore any items in any VM floppy drive
        }

        if (ObjectType.VddkVmHardDisk.toString().equals(((FileEntry) userObject).getExtType()))
        {
            // A VDDK disk node keeps only the newest .vddk entry among the items it collects.
            return collectUniqueVddk(rs, vctItems, parentPath, outputDirPath, context, password);
        }
        else
        {
            // Other nodes keep the caller's offset and length, then prepare each item for restore.
            int returnCount = super.collectRestorableItems(rs, vctItems, parentPath, outputDirPath, iOffset, iLength, context, password);

            return prepareRestoreItems(vctItems, returnCount);
        }
    }
}
