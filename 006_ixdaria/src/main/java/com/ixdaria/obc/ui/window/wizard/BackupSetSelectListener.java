/*
 * Copies the set chosen on the settings panel straight into the wizard's backupSet field, so later
 * steps and doOK work on that set.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.obc.ui.component.panel.BackupSetSelectAdapter;

class BackupSetSelectListener extends BackupSetSelectAdapter
{
    private final JNewBackupSetWizardDialog owner;
    BackupSetSelectListener(JNewBackupSetWizardDialog owner)
    {
    	super();
        this.owner = owner;
    }
    
    public void setBackupSet(BackupSet bSet)
    {
		owner.backupSet = bSet;
    }
}
