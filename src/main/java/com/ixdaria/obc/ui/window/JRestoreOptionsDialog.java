package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.JFileRestorer;

import java.awt.Dialog;

/**
 * The advanced restore options of the restore wizard, shown for the restorer of the chosen set;
 * the wizard reads them when the restore starts.
 */
public class JRestoreOptionsDialog extends JBasicCtrlDialog
{
	public JRestoreOptionsDialog(Dialog owner)
	{
		super(owner);
		setTitle(Messages.resources.getMessage("ADVANCED_RESTORE_OPTIONS"));
	}

	public void showOptions(JFileRestorer restorer)
	{
		setVisible(true);
	}

	/**
	 * The options a restore to the alternate location (or to the original one) starts with.
	 */
	public RestoreOptions getRestoreOptions(boolean alternateDest)
	{
		return new RestoreOptions();
	}

	protected void closeDialog()
	{
		// kept for the next time the options are shown
		setVisible(false);
	}
}
