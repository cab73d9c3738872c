package com.ixdaria.backup;

import com.ixdaria.obc.MessageDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that refuses a selected path which does not exist
 * and shows a message instead
 */
class ConfirmingFileChooser extends JFileChooser
{
	private final ItemSelectionPanel parent;

	ConfirmingFileChooser( ItemSelectionPanel parent )
	{
		this.parent = parent;
	}

	/**
	 * Approve only an existing selection
	 */
	public final void approveSelection()
	{
		File file = getSelectedFile();
		// A null selection goes straight to normal approval; only a path that does not exist is
		// refused.
		if ( file != null && !file.exists() )
		{
			// The message needs a Dialog or Frame owner; if the ancestor is neither, no message
			// appears but the selection is still refused.
			Container container = parent.getTopLevelAncestor();
			if ( container instanceof Dialog )
			{
				new MessageDialog( ( Dialog )container, UIResources.UI.formatWithValue( "PATH_V0_DOES_NOT_EXIST", file.getAbsolutePath() ), 0 ).setVisible( true );
			}
			else if ( container instanceof Frame )
			{
				new MessageDialog( ( Frame )container,  UIResources.UI.formatWithValue( "PATH_V0_DOES_NOT_EXIST", file.getAbsolutePath() ), 0 ).setVisible( true );
			}
			// Skipping super.approveSelection keeps the chooser open.
			return;
		}
		// else
		super.approveSelection();
	}
}
