/*
 * A clickable button that opens the owner dialog's filter dialog on any click. It keeps its
 * default preferred width but fixes its height at 19 pixels.
 */
package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

class HeaderLabel extends ForgotPasswordButton
{
	private final AdvancedBackupSourceDialog owner;

	HeaderLabel(AdvancedBackupSourceDialog owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public final void onMouseClicked(MouseEvent e)
	{
		owner.openFilterDialog();
	}

	public final Dimension getPreferredSize()
	{
		return new Dimension(super.getPreferredSize().width, 19);
	}
}
