/*
 * Label that opens its owning panel's options panel whenever handleMouse receives a mouse event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconClickListener extends BaseLabel
{
	private final ActionPanel owner;

	IconClickListener(ActionPanel dialog, String name, Icon icon)
	{
		super(name, icon);
		this.owner = dialog;
	}

	public final void handleMouse(MouseEvent e)
	{
		owner.showOptionsPanel();
	}
}
