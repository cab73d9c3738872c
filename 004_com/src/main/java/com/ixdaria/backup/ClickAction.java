/*
 * Icon and text item that runs the owner ActionPanel's action whenever it handles a mouse event;
 * the event itself is not inspected.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickAction extends AbstractIconTextPanel
{
	private final ActionPanel owner;

	ClickAction(final ActionPanel owner, final String text, final Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public final void handleMouse(final MouseEvent mouseEvent)
	{
		ActionPanel.performAction(owner);
	}
}
