package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Button that starts browsing in its owner panel when clicked.
 */
class ChangeButton extends IconButton3
{
	private final DirectoryChooserPanel owner;
	
	ChangeButton(DirectoryChooserPanel dialog, String label, Icon icon)
	{
		super(label, icon);
		owner = dialog;
	}
	
	public final void handleMouse(MouseEvent e)
	{
		DirectoryChooserPanel.browseFrom(owner);
	}
}
