package com.ixdaria.obc.ui.component;

import com.ixdaria.afc.ui.JHoverButton;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * An icon of the main window's control bar, with its name as tool tip; a click runs
 * performButtonClick.
 */
public abstract class JMainCtrlIcon extends JHoverButton
{
	public JMainCtrlIcon(Icon icon, String toolTip)
	{
		super(null, icon);
		setToolTipText(toolTip);
	}

	public void handleMouse(MouseEvent e)
	{
		performButtonClick();
	}

	protected abstract void performButtonClick();
}
