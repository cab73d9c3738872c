/*
 * ActionButton whose release handler forwards to the static ToolbarPanel.handleAction, passing the
 * panel given at construction.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class TndActionButton extends ActionButton
{
	private final ToolbarPanel toolbarPanel;
	
	TndActionButton(ToolbarPanel toolbarPanel, String name, Icon icon)
	{
		super(name, icon);
		this.toolbarPanel = toolbarPanel;
	}
	
	public final void handleRelease(MouseEvent e)
	{
		ToolbarPanel.handleAction(this.toolbarPanel);
	}
}
