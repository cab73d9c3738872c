/*
 * Icon button that, on a mouse event, reads the selected value of the RetentionPolicyPanel list
 * and, when it is a ScheduleTypeItem, passes its BackupSchedule to editPolicyFromListener; any
 * other selection, including none, does nothing.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ListItemAction extends IconButton3 {
	ListItemAction(RetentionPolicyPanel inPanel, String inName, Icon inIcon) {
		super(inName, inIcon);
		panel = inPanel;
	}

	public final void handleMouse(MouseEvent e) {
		Object selectionValue = panel.list.getSelectedValue();
		BackupSchedule schedule;

		if (!(selectionValue instanceof ScheduleTypeItem))
			return;
		else
			schedule = ((ScheduleTypeItem)selectionValue).getType();

		RetentionPolicyPanel.editPolicyFromListener(panel, schedule);
	}

	private final RetentionPolicyPanel panel;

}
