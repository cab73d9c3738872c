package com.ixdaria.obc.ui.component;

import com.ixdaria.afc.ui.JHoverButton;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A small icon and text button of the main window's header; a click runs performButtonAction.
 */
public abstract class JMainHeaderCtrlButton extends JHoverButton
{
	public JMainHeaderCtrlButton()
	{
		super();
	}

	public void handleMouse(MouseEvent e)
	{
		performButtonAction();
	}

	protected abstract void performButtonAction();

	public void setButtonText(String text)
	{
		setText(text);
		setLabelText(text);
	}

	public void setButtonIcon(Icon icon)
	{
		setIcon(icon);
	}
}
