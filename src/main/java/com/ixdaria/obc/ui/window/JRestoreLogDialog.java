package com.ixdaria.obc.ui.window;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Lists the restore logs of a set of the main frame's list (LOG_DIR/set id/Restore/*.log) and
 * shows the one chosen.
 */
public class JRestoreLogDialog extends JBackupLogDialog
{
	public JRestoreLogDialog(Frame owner, int backupSetIndex)
	{
		super(owner, backupSetIndex);
	}

	public JRestoreLogDialog(Dialog owner, int backupSetIndex)
	{
		super(owner, backupSetIndex);
	}

	protected String getLogFolderName()
	{
		return "Restore";
	}
}
