/*
 * ActionButton that, on release, calls the host's onSelect with the host's current field as
 * argument.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class XzActionButton extends ActionButton
{
	private final ToolbarHost host;

	XzActionButton(ToolbarHost toolbarHost, String name, Icon icon)
	{
		super(name, icon);
		this.host = toolbarHost;
	}

	public final void handleRelease(MouseEvent e)
	{
		this.host.onSelect(this.host.current);
	}
}
