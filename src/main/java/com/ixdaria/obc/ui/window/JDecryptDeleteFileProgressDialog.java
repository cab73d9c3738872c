package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.Attribute;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.encryptedio.FileDeleteTask;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Deletes the files chosen in a local copy (the set's selection, listed through the filter given)
 * and lists each file the delete takes out until it is done; Cancel asks it to stop.
 */
public class JDecryptDeleteFileProgressDialog extends JRestoreProgressDialog
{
	protected FileDeleteTask deleteTask;

	protected JDecryptDeleteFileProgressDialog(Dialog owner)
	{
		super(owner, Messages.bundle.getMessage("DELETE"));

		dispatcher.addListener(new DecryptDeleteFileProgressListener(this));
		// a step of the delete also comes as an attribute and is shown from there
		dispatcher.addListener(new EventAdapter()
		{
			public void onSessionChanged(ListenerEvent event)
			{
				if (!(event.getData() instanceof String))
					append(getText(event.getData()));
			}

			public void onAlert(ListenerEvent event)
			{
				if (!(event.getData() instanceof String))
					append(getText(event.getData()));
			}
		});
	}

	void handleAttribute(Attribute attribute)
	{
		append(attribute.name);
	}

	void handleDone()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				enableConfirmButton();
			}
		});
	}

	/**
	 * Deletes the chosen files of the set and shows the progress; returns when the dialog is
	 * closed.
	 */
	public static void showWithDialogOwner(Dialog owner, BackupSet2 backupSet, DecryptOptions options) throws Exception
	{
		new JDecryptDeleteFileProgressDialog(owner).startDelete(backupSet, options);
	}

	public static void showWithFrameOwner(Frame owner, BackupSet2 backupSet, DecryptOptions options) throws Exception
	{
		JDecryptDeleteFileProgressDialog dialog = new JDecryptDeleteFileProgressDialog((Dialog) null);
		dialog.setLocationRelativeTo(owner);
		dialog.startDelete(backupSet, options);
	}

	protected void startDelete(BackupSet2 backupSet, DecryptOptions options) throws Exception
	{
		deleteTask = new FileDeleteTask(AppContext.getBackupContext(), backupSet, options, "delete", dispatcher);
		runJob(deleteTask, "Delete");
	}

	protected void stopJob()
	{
		deleteTask.stop();
	}

	/**
	 * A deleted file is shown as its path, a step of the delete as its message.
	 */
	static String getText(Object data)
	{
		return data instanceof BackupSetEntry ? ((BackupSetEntry) data).getPath() : String.valueOf(data);
	}
}
