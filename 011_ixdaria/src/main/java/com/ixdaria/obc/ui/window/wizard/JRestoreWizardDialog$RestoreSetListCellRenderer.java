/*
 * Renders backup-set list entries in grey, with an explanatory tooltip, when the owning wizard
 * reports the entry's id as unlisted, and in black with no tooltip otherwise.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.ui.JIxdariaList$IxdariaListCellRenderer;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.BackupSetInfo;
import com.ixdaria.vmhost.DisplayItem;
import com.ixdaria.obc.ui.Messages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;

public class JRestoreWizardDialog$RestoreSetListCellRenderer
	extends JIxdariaList$IxdariaListCellRenderer
{
	private final JRestoreWizardDialog owner;

	protected JRestoreWizardDialog$RestoreSetListCellRenderer(JRestoreWizardDialog owner)
	{
		super();
		this.owner = owner;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The superclass sets text, colours and selection first. Values that are not DisplayItems,
		// and items that hold neither a BackupSet nor a BackupSetInfo (such as the placeholder
		// with a null value), keep that plain rendering.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (!(value instanceof DisplayItem))
			return this;

		Object bsetObj = ((DisplayItem) value).getValue();
		String bsetName = null;
		if (bsetObj instanceof BackupSet)
		{
			bsetName = ((BackupSet) bsetObj).getId();
		}
		else if (bsetObj instanceof BackupSetInfo)
		{
			bsetName = ((BackupSetInfo) bsetObj).getBackupSetId();
		}
		else
			return this;

		// A null id counts as unlisted in isUnlistedBSet, so such an entry is also greyed.
		if (owner.isUnlistedBSet(bsetName))
		{
			setForeground(Color.GRAY);
			this.setToolTipText(Messages.bundle.getMessage("BACKUP_SET_EMPTY"));
		}
		else
		{
			setForeground(Color.BLACK);
			this.setToolTipText(null);
		}
		return this;
	}
}
