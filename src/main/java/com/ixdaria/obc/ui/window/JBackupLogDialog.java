/*
 * Builds the log list once, in init, from the files under the set's log folder. Choosing a list
 * entry calls showLog, which reads that file from logFolder into the text area as UTF-8 text.
 * Subclasses change the folder read by overriding getLogFolderName.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.UploadBase;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the backup logs of a set of the main frame's list (LOG_DIR/set id/Backup/*.log, newest
 * first) and shows the one chosen.
 */
public class JBackupLogDialog extends JBasicCtrlDialog
{
	/**
	 * Set only when both the set and the job context exist; otherwise the list stays empty and
	 * showLog is never reached.
	 */
	protected File logFolder;

	JList jLogList = new JList();
	JTextArea jLogTextArea = new JTextArea();

	public JBackupLogDialog(Frame owner, int backupSetIndex)
	{
		super(owner);
		init(backupSetIndex);
	}

	public JBackupLogDialog(Dialog owner, int backupSetIndex)
	{
		super(owner);
		init(backupSetIndex);
	}

	/**
	 * The folder under the set's log folder that holds the logs.
	 */
	protected String getLogFolderName()
	{
		// Called from init during construction, so an override runs before the subclass's own
		// fields are set.
		return "Backup";
	}

	private void init(int backupSetIndex)
	{
		setTitle(UIResources.resources.getMessage("LOG"));
		minimumSize = new Dimension(600, 400);
		jCancelButton.setVisible(false);
		jLogTextArea.setEditable(false);

		BackupSetInfo backupSet = UploadBase.getBackupSet(backupSetIndex);
		JobContext jobContext = ProductContext.getJobContext();
		if (backupSet != null && jobContext != null)
		{
			logFolder = new File(new File(jobContext.getLogDir(), backupSet.getId()), getLogFolderName());
			// list() gives null when the folder is absent or unreadable, which leaves the list
			// empty.
			String[] names = logFolder.list();
			if (names != null)
			{
				// Sorted ascending by name, then copied in reverse: [a, b, c] becomes [c, b, a].
				Arrays.sort(names);
				String[] newestFirst = new String[names.length];
				for (int i = 0; i < names.length; i++)
				{
					newestFirst[i] = names[names.length - 1 - i];
				}
				jLogList.setListData(newestFirst);
			}
		}
		jLogList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// The selected value is null while the selection is cleared; showLog ignores that.
				showLog((String) jLogList.getSelectedValue());
			}
		});

		getBasePanel().add(new JScrollPane(jLogList), BorderLayout.WEST);
		getBasePanel().add(new JScrollPane(jLogTextArea), BorderLayout.CENTER);
	}

	private void showLog(String name)
	{
		if (name == null)
		{
			return;
		}
		try
		{
			jLogTextArea.setText(new String(Files.readAllBytes(new File(logFolder, name).toPath()), "UTF-8"));
			// Moves the view to the top of the log rather than wherever setText leaves the caret.
			jLogTextArea.setCaretPosition(0);
		}
		catch (IOException e)
		{
			// A failed read shows the error text in place of the log.
			jLogTextArea.setText(e.getMessage());
		}
	}
}
