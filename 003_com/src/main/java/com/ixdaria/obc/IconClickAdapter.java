/*
 * Icon button that, when clicked, re-applies the owning RestorePanel's current step by passing its
 * step field back to setStep.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconClickAdapter extends IconButton3
{
	private final RestorePanel owner;

	IconClickAdapter(RestorePanel panel, Icon icon, String text)
	{
		super(icon, text);
		owner = panel;
	}

	public final void handleMouse(MouseEvent e)
	{
		owner.setStep(owner.step);
	}
}
