package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.Attribute;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Deletes a whole backup set from a local copy (the set's folder under the copy's "files" folder),
 * listing the steps the delete reports until it is done; Cancel asks it to stop.
 */
public class JDecryptDeleteBSetProgressDialog extends JRestoreProgressDialog
{
	protected volatile boolean done = false;

	protected JDecryptDeleteBSetProgressDialog(Dialog owner, String backupSetName)
	{
		super(owner, Messages.bundle.getMessage("DELETE_ALL_FILES") + ("".equals(backupSetName) ? "" : " (" + backupSetName + ")"));
		dispatcher.addListener(new DecryptDeleteBSetProgressListener(this));
	}

	/**
	 * Starts the delete of the set found under the folder and shows its progress; returns when the
	 * dialog is closed. The delete is logged under the set's ID.
	 */
	public static void startDelete(Dialog owner, String settingPath, String backupSetId, String backupSetName)
	{
		JDecryptDeleteBSetProgressDialog dialog = new JDecryptDeleteBSetProgressDialog(owner, backupSetName == null ? "" : backupSetName);
		DecryptListCmd.startDecryptWithPaths(AppContext.getBackupContext(), settingPath, backupSetId,
			new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()), dialog.dispatcher);
		dialog.setVisible(true);
	}

	void handleAttribute(Attribute attribute)
	{
		append(attribute.name);
	}

	void handleDone()
	{
		done = true;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				enableConfirmButton();
			}
		});
	}

	protected void stopJob()
	{
		DecryptListCmd.stopDecrypt();
	}

	/**
	 * While the delete runs, Cancel asks it to stop and the dialog stays until it is done.
	 */
	protected void onCancel()
	{
		if (!done)
		{
			stopJob();
			return;
		}
		closeDialog();
	}
}
