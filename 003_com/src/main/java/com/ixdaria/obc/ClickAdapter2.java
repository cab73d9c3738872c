/*
 * Icon button whose mouse handler asks the owning RetentionPolicyPanel to remove a policy each
 * time it fires.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickAdapter2 extends IconButton3
{
	private final RetentionPolicyPanel owner;

	ClickAdapter2(RetentionPolicyPanel panel, String text, Icon icon)
	{
		super(text, icon);
		owner = panel;
	}

	public final void handleMouse(MouseEvent e)
	{
		owner.removePolicy();
	}
}
