package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.Attribute;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.DeleteBackupFileTask;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Asks the backup server to delete every file of a backup set, listing what the delete reports
 * until it stops; Cancel asks it to stop.
 */
public class JRestoreDeleteBSetProgressDialog extends JRestoreProgressDialog
{
	protected DeleteBackupFileTask deleteTask;

	protected JRestoreDeleteBSetProgressDialog(Dialog owner)
	{
		super(owner, Messages.resources.getMessage("DELETE_ALL_FILES"));
		// the delete reports each step as an attribute and its end as done
		dispatcher.addListener(new EventAdapter()
		{
			public void onAttribute(ListenerEvent event)
			{
				Attribute attribute = (Attribute) event.getData();
				append(attribute.name + " " + attribute.value);
			}

			public void onDone(ListenerEvent event)
			{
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
	 * Deletes the files of the set and shows the progress; returns when the dialog is closed.
	 */
	public static void showDialog(Dialog owner, BackupSet backupSet)
	{
		JRestoreDeleteBSetProgressDialog dialog = new JRestoreDeleteBSetProgressDialog(owner);
		dialog.deleteTask = new DeleteBackupFileTask(AppContext.getBackupContext(), backupSet.getId(),
			new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()), dialog.dispatcher);
		dialog.runJob(dialog.deleteTask, "Delete");
	}

	protected void stopJob()
	{
		try
		{
			deleteTask.stopDeletion();
		}
		catch (IOException e)
		{
			append(e.getMessage());
		}
	}
}
