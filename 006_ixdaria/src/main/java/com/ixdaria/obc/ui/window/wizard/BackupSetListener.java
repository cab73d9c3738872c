package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSet;

import java.util.EventListener;

/**
 * Here the wizard calls it after hiding, and also on close when Cancel is hidden.
 */
public interface BackupSetListener extends EventListener
{
    /**
     * Method <code>onBackupSetChanged</code> is invoked with
     * the backup set created by the wizard.
     *
     * @param bSet a <code>BackupSet</code> value
     */
    void onBackupSetChanged(BackupSet bSet);
}
