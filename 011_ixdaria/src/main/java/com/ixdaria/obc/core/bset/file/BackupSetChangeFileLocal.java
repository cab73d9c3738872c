/*
 * Variant of BackupSetChangeFile for local trees that never keeps a file for CDP reasons and
 * always allows deletes, so every delete the filter hook lets through reaches the change tree.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.BackupContext;

public class BackupSetChangeFileLocal extends BackupSetChangeFile
{
    protected BackupSetEvent backupSetEvent;

    private boolean          pending = false;

    protected boolean        flag    = true;

    /**
     * super receives flag as allowPermissionUpdate, while isAddFlag is stored in the flag field.
     */
    public BackupSetChangeFileLocal( BackupContext context, BackupSet backupSet, LocalFileTree sourceTree, BackupSetEvent event, boolean isAddFlag, boolean flag, LocalChangeTree changes )
    {
        super( context, backupSet, sourceTree, event, flag, changes );
        this.backupSetEvent = event;
        this.flag = isAddFlag;
    }

    protected boolean isKeptByCdp( BackupFile file )
    {
        return false;
    }

    protected boolean isDeleteEnabled()
    {
        return true;
    }

    public String toString()
    {
        return "BackupSetChangeFileLocal";
    }
}
