package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.BackupOptionsDialog;

import java.awt.Frame;

/**
 * The backup options dialog under the name the main window uses.
 */
public class JBackupOptionsDialog extends BackupOptionsDialog
{
	public JBackupOptionsDialog(Frame owner)
	{
		super(owner);
	}
}
