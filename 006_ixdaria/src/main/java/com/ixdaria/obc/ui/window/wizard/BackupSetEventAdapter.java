/*
 * Default no-op onBackupSetChanged, so subclasses override only what they need.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSet;

public abstract class BackupSetEventAdapter implements BackupSetListener
{
    public void onBackupSetChanged(BackupSet bSet)
    {
    }
}
