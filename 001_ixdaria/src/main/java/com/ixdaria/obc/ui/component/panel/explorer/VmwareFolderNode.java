/*
 * Placeholder BackupEntry for a folder known only by a name and a path, as
 * JVMwareExplorerNode.findNodeForPath creates for child paths missing from the loaded items. It
 * reports the Folder entry type and the general-folder ext type. It has no managed entity, parent
 * entity or path list, so those getters return null and the entity checks return false. It cannot
 * be selected.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.BackupEntry;
import com.ixdaria.backup.EntryType;
import com.ixdaria.backup.ObjectType;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;

/**
 * This class returns general information for a VMWare folder object
 */
public class VmwareFolderNode extends BackupEntry
{
    private static final EntryType folderType = EntryType.Folder;

    protected VmwareFolderNode(String sName, String path)
    {
        // No backing data goes to the base constructor; only the name is passed, and the path is
        // then set through setPath.
        super(null, (short) 0, 0, 0, sName, null);
        setPath(path);
    }

    public boolean isSelectable()
    {
        return false;
    }

    public boolean containsEntity(ManagedEntity entity, boolean isExclude, boolean relativePath)
    {
        return false;
    }

    public boolean equalsEntity(ManagedEntity entity)
    {
        return false;
    }

    public EntryType getEntryType()
    {
        return folderType;
    }

    public ManagedEntity getManagedEntity()
    {
        return null;
    }
    
    public ManagedEntity getParentEntity()
    {
        return null;
    }

    public String getExtType()
    {
        return ObjectType.GeneralFolder.toString();
    }

    public ArrayList getPathList(boolean removeLeadingSlash)
    {
        return null;
    }

    public boolean isVmEntry()
    {
        return false;
    }

    public String getTypeLabel()
    {
        return "Folder";
    }

    /**
     * Convert this back up entry object to com.vmware.vim25.mo.ExtensibleManagedObject object.
     *
     * @return com.vmware.vim25.mo.ExtensibleManagedObject object representation of this object.
     */
    public ExtensibleManagedObject toManagedObject()
    {
        // Returns whatever getManagedEntity gives, which in this class is null.
        return getManagedEntity();
    }
}
