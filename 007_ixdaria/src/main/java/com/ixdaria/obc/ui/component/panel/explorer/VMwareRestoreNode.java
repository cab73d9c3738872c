/*
 * Restore tree node for virtual-machine backups that carries the RestoreSettings and hands them to
 * every child it creates. In alternate-restore mode it limits selection to items of a single VM.
 * It takes labels from each item's display name and icons from JVMwareTreeExplorer, and keeps
 * floppy and hard-disk items from expanding. Children returned by collectChildren and items
 * gathered by prepareRestore are passed to JVMwareTreeRestorer.initRestoreFile, and children also
 * get their parent item recorded.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.vmbackup.BackupSetContext2;
import com.ixdaria.vmbackup.FileItem;
import com.ixdaria.backup.ObjectType;
import com.ixdaria.vmbackup.RestoreProgress;
import com.ixdaria.vmbackup.RestoreSettings;
import com.ixdaria.obc.ui.UiMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class VMwareRestoreNode extends ExplorerTreeNode
{
    /**
     * A null value skips the single-VM selection rule, but isRestorable treats it like alternate
     * restore.
     */
    protected RestoreSettings options = null;

    /**
     * Creates a new instance of <code>VMwareRestoreNode</code>.
     */
    public VMwareRestoreNode(FileItem fileItem, BackupSetContext2 restore, RestoreSettings options, String basePath)
    {
        super(fileItem, restore, basePath);

        this.options = options;
    }

    public VMwareRestoreNode(FileItem fileItem, BackupSetContext2 restore, RestoreSettings options, Icon icon, String basePath, boolean getLazyIcons, boolean isRestorable, boolean isChildrenLoaded, boolean isPartiallyChecked)
    {
        super(fileItem, restore, icon, basePath, getLazyIcons, isRestorable, isChildrenLoaded, isPartiallyChecked);

        this.options = options;
    }

    protected void validateSelection() throws InvalidSelectionException
    {
        if (this.options != null && this.options.isAlternateRestore())
        {
            FileItem selectedItem = getFileItem();
            if (backupSetContext == null || selectedItem == null)
            {
                // This return also skips super.validateSelection, so no inherited check runs when
                // the context or the item is missing.
                return;
            }

            // After the first item is picked, later picks must lie in the VM of the earlier ones
            // as reported by isInSelectedVm; otherwise an InvalidSelectionException with a
            // localized message is thrown.
            ArrayList firstSelectedItems = backupSetContext.getSelectedItems();
            if (firstSelectedItems == null || firstSelectedItems.isEmpty())
            {
                // All nodes are allowed to be selected when this is the first item
                // to be selected
            }
            else if (!backupSetContext.isInSelectedVm(selectedItem))
            {
                // Allow alternate restore to select one VM only
                throw new InvalidSelectionException(UiMessages.messages.getMessage("VMWARE_RESTORE_ALTERNATE_ALLOW_ONE_VM_ONLY_MSG"));
            }
            // Otherwise it is valid
        }

        super.validateSelection();
    }

    protected String getDisplayText(FileItem fileItem, String basePath)
    {
        String displayText = fileItem.getDisplayName();
        // A blank name such as "  " counts as missing and falls back to the superclass text.
        if (displayText == null || "".equals(displayText.trim()))
        {
            displayText = super.getDisplayText(fileItem, basePath);
        }
        return displayText;
    }

    protected Icon getNodeIcon(FileItem fileItem, String basePath)
    {
        if (fileItem == null)
        {
            return com.ixdaria.afc.ui.IconFactory.FILE_ICON;
        }

        String extType = fileItem.getExtType();

        // Hypervisor nodes are looked up by the context's application version when a context
        // exists. Every other item, and any item without a context, is looked up by its full path.
        return JVMwareTreeExplorer.getIcon(backupSetContext == null || !"HYPERVISOR_NODE".equals(extType)?fileItem.getFullPath():backupSetContext.getAppVersion(), extType);
    }

    // Create a new ExplorerTreeNode object to represent the child node of this node
    protected ExplorerTreeNode createChildNode(FileItem childFileItem)
    {
        String basePath = "";
        if (this.userObject instanceof FileItem)
        {
            basePath = ((FileItem)this.userObject).getFullPath();
        }

        return new VMwareRestoreNode(childFileItem, backupSetContext, this.options, basePath);
    }

    public void loadChildren()
    {
        // Floppy drives, hard disks and nodes without a FileItem never load children, so expanding
        // them adds nothing.
        if (this.userObject == null || !(this.userObject instanceof FileItem) ||
            ObjectType.VmFloppyDrive.toString().equals(((FileItem)this.userObject).getExtType()) ||
            ObjectType.VmHardDisk.toString().equals(((FileItem)this.userObject).getExtType()))
        {
            return;
        }

        super.loadChildren();
    }

    public boolean isRestorable()
    {
        if (!super.isRestorable())
        {
            return false;
        }

        if (this.options == null || this.options.isAlternateRestore())
        {
            // Example: in alternate restore, or with no settings, a vCenter backup (app version
            // "APPVERSION_VCENTER" in any case) accepts only items of type Vm, so a hard-disk item
            // returns false. Any other app version accepts everything the superclass accepts.
            if (backupSetContext != null && "APPVERSION_VCENTER".equalsIgnoreCase(backupSetContext.getAppVersion()))
            {
                return (this.userObject instanceof FileItem && ObjectType.Vm.toString().equals(((FileItem)this.userObject).getExtType()));
            }
            else
            {
                return true;
            }
        }

        return true;
    }

    public Collection collectChildren(FileItem fileItem)
    {
        if (fileItem == null)
        {
            return null;
        }

        Collection children = super.collectChildren(fileItem);
        if (children == null)
        {
            return null;
        }

        Iterator it = children.iterator();
        while (it.hasNext())
        {
            // Each child must be a FileItem or the cast throws; children are changed in place in
            // the collection the superclass returned.
            FileItem childItem = (FileItem)it.next();
            JVMwareTreeRestorer.initRestoreFile(childItem);
            childItem.setParentRestoreFile(fileItem);
        }

        return children;
    }

    protected int prepareRestore(BackupSetContext2 backupSetContext, List selectedItems, String basePath, String destPath, int sz, int curNo, RestoreProgress progress, String versionInfo)
    {
        // Floppy drives add 0 to the restore count; hard disks are not excluded here, unlike in
        // loadChildren.
        if (this.userObject == null || !(this.userObject instanceof FileItem) ||
                ObjectType.VmFloppyDrive.toString().equals(((FileItem)this.userObject).getExtType()))
        {
            return 0;
        }

        int numberOfSelectedItems = super.prepareRestore(backupSetContext, selectedItems, basePath, destPath, sz, curNo, progress, versionInfo);

        if (selectedItems != null && !selectedItems.isEmpty())
        {
            FileItem fileItem = null;
            // Every entry in selectedItems is run through initRestoreFile after the superclass
            // call, whether or not that call added it.
            Iterator it = selectedItems.iterator();
            while (it.hasNext())
            {
                fileItem = (FileItem)it.next();

                JVMwareTreeRestorer.initRestoreFile(fileItem);
            }
        }

        return numberOfSelectedItems;
    }
}
