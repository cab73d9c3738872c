package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.AboutDialog;

import java.awt.Frame;

/**
 * The about dialog under the name the main window uses.
 */
public class JAboutDialog extends AboutDialog
{
	public JAboutDialog(Frame owner)
	{
		super(owner);
	}
}
