/*
 * Reuses the multitask backup progress dialog to run and display a seed load to a spool location.
 * Callers use one of the static showSeedLoad methods. Each builds the dialog, prepares progress,
 * starts the load through Dialogs.startSeedLoad with an event from createBackupSetEvent, and then
 * shows the dialog. If starting fails, progress is stopped. On any failure the dialog is destroyed
 * and the error is passed on. The constructors relabel the inherited local-copy and upload-size
 * labels with spool wording and hide the upload panel.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Message;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;

/**
 * Dialog that displays the progress and output of local copy
 *
 */
public class JMultitaskSeedLoadProgressDialog extends JMultitaskBackupProgressDialog
{
	protected JMultitaskSeedLoadProgressDialog()
	{
		init();
	}
	
	protected JMultitaskSeedLoadProgressDialog(Frame parent)
	{
		super(parent);
		init();
	}

	protected JMultitaskSeedLoadProgressDialog(Dialog parent)
	{
		super(parent);
		init();
	}

	private void init()
	{
		try
		{
			initTitle();
			initLabels();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initTitle()
	{
		setTitle(Message.bundle.getMessage("BACKUP_TO_LOCAL_HARD_DISK"));
	}

	private void initLabels()
	{
		// The inherited labels are reused with spool wording, and the upload panel is hidden.
		jLocalCopyLabel.setText(Message.bundle.getMessage("BACKUP_SPOOL")+" :");
		jUploadSizeLabel.setText(Message.bundle.getMessage("SPOOLED")+" :");
		jUploadPanel.setVisible(false);
	}
	
	/**
	 * Opens the seed-load log for the stored set, task and path; before loadSeed has stored a set,
	 * nothing happens.
	 */
	protected void showLogDialog(String path)
	{
		// Null pointer check and abort if necessary
		if (backupSet == null) return;

		// Show view log dialog.
		JSeedLoadLogDialog dlg = new JSeedLoadLogDialog(this, backupSet.getId(), task, path);
		dlg.setHold(false);
		dlg.setDestroyOnClose(false);
		dlg.setVisible(true);
	}
	
	// ----------------------------------------------------------------------------
	// Overridden methods

	protected void onStop()
	{
	}
	
	// ----------------------------------------------------------------------------
	
	private void loadSeed(BackupSet backupSet, String spoolLocation, String crs) throws IOException
	{
		// A null set returns without starting anything, so showSeedLoad still shows the dialog,
		// with no task.
		if (backupSet == null)
			return;
		
		// Stored before the start so showLogDialog can find the set's id.
		this.backupSet = backupSet;

		// This only sets a notice; the seed load still starts.
		if (!backupSet.isInFileDeltaEnabled())
		{
			jDeltaMsgLabel.setText(Message.bundle.getMessage("INFILE_DELTA_NOT_ENABLED"));
		}
		
		BackupSetEvent backupSetEvent = createBackupSetEvent();
		try
		{
			// The inherited task field keeps the started job, and showLogDialog later passes it to
			// the log dialog.
			task = Dialogs.startSeedLoad(backupSet,
											backupSetEvent,
											spoolLocation,
											crs);
		}
		catch (Throwable t)
		{
			// Stops the progress that showSeedLoad began with initProgress, then rethrows; the
			// caller then destroys the dialog.
			stopProgress();			
			throw t;
		}
	}
	
	public static void showSeedLoad(Dialog parent, BackupSet backupSet, String spoolLocation, String crs) throws IOException
	{
		JMultitaskSeedLoadProgressDialog dlg = new JMultitaskSeedLoadProgressDialog(parent);
		// initProgress runs before loadSeed, so a failed start has progress to stop.
		dlg.initProgress();
		try
		{
			dlg.loadSeed(backupSet, spoolLocation, crs);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			// Destroys the dialog on any throwable, including one from setVisible, then rethrows
			// so the caller sees the original error.
			dlg.destroy();
			throw t;
		}
	}
	
	public static void showSeedLoad(Frame parent, BackupSet backupSet, String spoolLocation, String crs) throws IOException
	{
		JMultitaskSeedLoadProgressDialog dlg = new JMultitaskSeedLoadProgressDialog(parent);
		dlg.initProgress();
		try
		{
			dlg.loadSeed(backupSet, spoolLocation, crs);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			dlg.destroy();
			throw t;
		}
	}
	
	public static void showSeedLoad(BackupSet backupSet, String spoolLocation, String crs) throws IOException
	{
		JMultitaskSeedLoadProgressDialog dlg = new JMultitaskSeedLoadProgressDialog();
		dlg.initProgress();
		try
		{
			dlg.loadSeed(backupSet, spoolLocation, crs);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			dlg.destroy();
			throw t;
		}
	}

} // end of JMultitaskSeedLoadProgressDialog
