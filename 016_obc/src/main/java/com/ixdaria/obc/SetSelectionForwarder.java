/*
 * Forwards each backup-set selection to the owning panel through OwnerPanel's static
 * selectBackupSet method.
 */
package com.ixdaria.obc;

class SetSelectionForwarder extends BackupSetSelectionAdapter
{
	private final OwnerPanel owner;

    SetSelectionForwarder(OwnerPanel ownerpanel)
    {
        owner = ownerpanel;
    }

    public final void onSelected(BackupSetInfo backupset)
    {
        OwnerPanel.selectBackupSet(owner, backupset);
    }
}
