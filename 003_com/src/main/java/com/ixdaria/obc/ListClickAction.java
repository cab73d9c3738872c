/*
 * Button that opens the owner's schedule edit dialog for the list's selected entry; an empty
 * selection or a value that is not a ScheduleDescriber is ignored.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ListClickAction extends IconButton3
{
	private final ScheduleOwner owner;

	ListClickAction(ScheduleOwner owner, String text, Icon icon)
	{
		super(text, icon);
        this.owner = owner;
	}

	public final void handleMouse(MouseEvent event)
	{
		Object obj = owner.scheduleList.getSelectedValue();
		if (!(obj instanceof ScheduleDescriber))
			return;
		BackupSchedule2 schedule = ((ScheduleDescriber) obj).getSchedule();
		ScheduleOwner.openEditDialog(owner, schedule);
	}
}
