package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

/**
 * A stop, interrupt, abort or terminate event sets the cancelled flag of its manager. The manager
 * checks that flag between files and directories.
 */
class DominoBackupListener extends BackupEventAdapter
{
    private final DominoBackupManager dominoBackupManager;

    DominoBackupListener(DominoBackupManager dominoBackupManager)
    {
        super();
        this.dominoBackupManager = dominoBackupManager;
    }

    public void onStop(UtilEventObject e)
    {
        dominoBackupManager.setCancelled(true);
    }
    public void onInterrupt(UtilEventObject e)
    {
        dominoBackupManager.setCancelled(true);
    }
    public void onAbort(UtilEventObject e)
    {
        dominoBackupManager.setCancelled(true);
    }
    public void onTerminate(UtilEventObject e)
    {
        dominoBackupManager.setCancelled(true);
    }

}
