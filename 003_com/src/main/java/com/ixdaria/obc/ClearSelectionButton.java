package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClearSelectionButton extends IconButton3
{
	private final ScheduleOwner owner;

	ClearSelectionButton(ScheduleOwner owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent e)
	{
		// Opens the schedule editor with no schedule, for a new one.
		ScheduleOwner.openEditDialog(owner, null);
	}
}
