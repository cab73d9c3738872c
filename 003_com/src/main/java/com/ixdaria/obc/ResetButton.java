/*
 * Icon button whose mouse handling opens the owning filter panel's pattern edit dialog for any
 * mouse event it receives.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ResetButton extends IconButton3
{
	private final FilterPanel owner;

	ResetButton(FilterPanel owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent e)
	{
		owner.openEditPatternDialog();
	}
}
