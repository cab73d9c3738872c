/*
 * Mouse listener that forwards each click and its event to a static handler on ShadowProtectPanel,
 * together with the panel it belongs to.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler4 extends MouseAdapter
{
	private final ShadowProtectPanel owner;

	ClickHandler4(ShadowProtectPanel panel)
	{
		owner = panel;
	}

	public final void mouseClicked(MouseEvent e)
	{
		ShadowProtectPanel.handleMouseClick(owner, e);
	}
}
