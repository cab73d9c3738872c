/*
 * Turns selection changes of a source-type control into calls on its BackupSettingDialog, and
 * ignores all changes until the dialog's ready flag is set.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * ItemStateHandler handles the "Source Type Selected" event.
 */
class ItemStateHandler implements ItemListener {
	private final BackupSettingDialog owner;

	/** create ItemStateHandler */
	ItemStateHandler(BackupSettingDialog owner) {
		this.owner=owner;
	}

	public final void itemStateChanged(ItemEvent event) {
		if (!owner.ready) return;
		if (ItemEvent.SELECTED != event.getStateChange()) {
			// A deselection clears the source type only when the dialog has no backup sets;
			// otherwise it is ignored.
			if (owner.backupSets.isEmpty()) owner.selectSourceType("");
			return;
		}
		
		Object[] items = event.getItemSelectable().getSelectedObjects();
		if (items.length <= 0) return;
	    if (items[0] instanceof ScheduleTypeItem) {
			owner.selectSourceType(((ScheduleTypeItem)items[0]).getTypeName());
	    }
	}
}
