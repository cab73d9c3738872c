/*
 * Popup entry that, on any mouse event passed to handleMouse, asks the owning filter panel to
 * dispatch a remove through a static helper.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class RemoveFilterMenuItem extends AbstractIconTextPanel
{
	private final FilterPanel owner;

	RemoveFilterMenuItem(FilterPanel owner, String title, Icon icon)
	{
		super(title, icon);

		this.owner = owner;
	}

	public final void handleMouse(MouseEvent mouseevent)
	{
		FilterPanel.dispatchRemove(this.owner);
	}
}
