/*
 * An IconButton3 whose mouse handler tells the ScheduleOwner given at construction to remove its
 * selected entry.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ButtonClickListener2 extends IconButton3
{
	private final ScheduleOwner owner;

	ButtonClickListener2(ScheduleOwner scheduleOwner, String text, Icon icon)
	{
		super(text,icon);
		this.owner = scheduleOwner;
	}

	/**
     * Invokes removeSelected().
     *
     * @param event a MouseEvent object
     */
	public final void handleMouse(MouseEvent event)
	{
		this.owner.removeSelected();
	}
}
