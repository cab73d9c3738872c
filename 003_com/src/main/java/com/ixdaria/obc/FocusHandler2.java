/*
 * Forwards focus-gained and focus-lost events to the MsSqlLoginPanel given at construction, so
 * that the panel handles both in its own methods.
 */
package com.ixdaria.obc;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler2 extends FocusAdapter
{
	private final MsSqlLoginPanel owner;

	FocusHandler2 (MsSqlLoginPanel panel)
	{
		this.owner = panel;
	}

	public final void focusGained (FocusEvent e)
	{
		this.owner.onFocusGained (e);
	}

	public final void focusLost (FocusEvent e)
	{
		this.owner.onFocusLost (e);
	}
}
