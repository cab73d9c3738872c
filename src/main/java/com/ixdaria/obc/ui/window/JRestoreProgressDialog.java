package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreJob;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.EncryptKeyDialog;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs the restore the wizard set up (the files the restore set selects, to the alternate folder
 * or, when that is "", to where they were backed up from) as a restore job, listing what it
 * reports until it stops; a file no known key opens asks for its encrypting key, a changed file
 * already there whether to overwrite it. Cancel asks the running job to stop; OK closes the
 * dialog once it has.
 */
public class JRestoreProgressDialog extends JBasicCtrlDialog
{
	protected StoppableRestoreJob restoreJob;

	protected Thread jobThread;

	protected final EventDispatcher dispatcher = new EventDispatcher();

	JTextArea jLogTextArea = new JTextArea();

	/**
	 * The log area, and the listener that lists what the job reports; OK is enabled once it stops.
	 */
	protected JRestoreProgressDialog(Dialog owner, String title)
	{
		super(owner);
		setTitle(title);
		minimumSize = new Dimension(560, 360);
		jLogTextArea.setEditable(false);
		getBasePanel().add(new JScrollPane(jLogTextArea), BorderLayout.CENTER);
		disableConfirmButton();

		dispatcher.addListener(new EventAdapter()
		{
			public void onStarted(ListenerEvent event)
			{
				append(event.getData());
			}

			public void onProgress(ListenerEvent event)
			{
				append(event.getData());
			}

			public void onWarning(ListenerEvent event)
			{
				append(event.getData());
			}

			public void onError(ListenerEvent event)
			{
				append(event.getData());
			}

			public void onStopped(ListenerEvent event)
			{
				append(event.getData());
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						enableConfirmButton();
					}
				});
			}
		});
	}

	/**
	 * Starts the restore and shows its progress; returns when the dialog is closed. Of the files the
	 * restore set selects, those that pass the restore filter the restorer gives (null for all) are
	 * restored.
	 */
	public static void showDialog(Dialog owner, RestoreFileSet backupSet, String alternateDestPath, DecryptOptions restoreFilter,
		RestoreOptions restoreOptions)
	{
		JRestoreProgressDialog dialog = new JRestoreProgressDialog(owner, Messages.resources.getMessage("RESTORE"));
		dialog.restoreJob = new StoppableRestoreJob(AppContext.getBackupContext(), backupSet, "",
			alternateDestPath == null ? "" : alternateDestPath, restoreOptions, dialog.dispatcher, new JEncryptingKeyRequestDialog(dialog),
			new JAdvancedConfirmDialog(dialog));
		dialog.restoreJob.setFilter(restoreFilter);
		// the key config.sys keeps for the set is tried first, as the command-line restore does
		dialog.restoreJob.addKey(AppContext.getBackupContext().getConfigStore().getBackupSet(backupSet.getJobInfo().getBackupSetId()));
		dialog.runJob(dialog.restoreJob, "Restore");
	}

	/**
	 * Starts the job once the dialog is shown, so what it reports is listed only then.
	 */
	protected void runJob(Runnable job, String name)
	{
		jobThread = new Thread(job, name);
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				jobThread.start();
			}
		});
		setVisible(true);
	}

	/**
	 * Asks the running job to stop.
	 */
	protected void stopJob()
	{
		restoreJob.stop();
	}

	protected void append(Object text)
	{
		final String line = String.valueOf(text);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				jLogTextArea.append(line + "\n");
			}
		});
	}

	/**
	 * While the restore runs, Cancel asks it to stop and the dialog stays until it has.
	 */
	protected void onCancel()
	{
		if (jobThread != null && jobThread.isAlive())
		{
			stopJob();
			return;
		}
		closeDialog();
	}

	/**
	 * The restore job, with a way for Cancel to ask it to stop between files.
	 */
	protected static class StoppableRestoreJob extends RestoreJob
	{
		StoppableRestoreJob(com.ixdaria.obc.core.BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot,
			RestoreOptions options, EventDispatcher dispatcher)
		{
			this(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher, null);
		}

		StoppableRestoreJob(com.ixdaria.obc.core.BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot,
			RestoreOptions options, EventDispatcher dispatcher, EncryptKeyDialog keyDialog)
		{
			this(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher, keyDialog, null);
		}

		StoppableRestoreJob(com.ixdaria.obc.core.BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot,
			RestoreOptions options, EventDispatcher dispatcher, EncryptKeyDialog keyDialog, ConfirmDialog confirmDialog)
		{
			super(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher, keyDialog, confirmDialog);
		}

		void stop()
		{
			restoreContext.stopRequested = true;
		}

		/**
		 * The filter the files the server lists for the restore pass; null for all.
		 */
		void setFilter(DecryptOptions filter)
		{
			restoreContext.restoreTree = filter;
		}

		/**
		 * A key the set's files are tried with before the user is asked for one.
		 */
		void addKey(CryptoSettings keys)
		{
			if (keys != null)
				restoreContext.listeners.add(keys.getPassword());
		}
	}
}
