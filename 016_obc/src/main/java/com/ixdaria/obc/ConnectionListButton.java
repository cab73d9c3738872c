/*
 * Button that opens the retention-setting entry selected in its BackupListPanel through openEntry
 * when clicked.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ConnectionListButton extends ActionButton
{
	private final BackupListPanel owner;

	ConnectionListButton(BackupListPanel owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}
	
	public final void handleMouseClick(MouseEvent e)
	{
		Object obj = this.owner.entryList.getSelectedValue();
		// A null selection or one that is not a RetentionSettingListItem fails this test, so the
		// click does nothing.
		if(!(obj instanceof RetentionSettingListItem))
		{
			return;
		}

		RetentionSettingEntry entry = ((RetentionSettingListItem)obj).getEntry();
		BackupListPanel.openEntry(this.owner, entry);
	}
}
