package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.BackupSetTask;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the log of a seed load of a backup set: the file at the given path.
 */
public class JSeedLoadLogDialog extends JBasicCtrlDialog
{
	protected final String backupSetId;
	protected final BackupSetTask task;

	/**
	 * Whether closing the dialog disposes of it (true) or only hides it.
	 */
	protected boolean destroyOnClose = true;

	JTextArea jLogTextArea = new JTextArea();

	public JSeedLoadLogDialog(Dialog owner, String backupSetId, BackupSetTask task, String path)
	{
		super(owner);
		this.backupSetId = backupSetId;
		this.task = task;
		setTitle(UIResources.resources.getMessage("LOG") + " - " + backupSetId);
		minimumSize = new Dimension(600, 400);
		jCancelButton.setVisible(false);
		jLogTextArea.setEditable(false);
		getBasePanel().add(new JScrollPane(jLogTextArea), BorderLayout.CENTER);
		showLog(path);
	}

	/**
	 * A held dialog is modal: setVisible(true) returns only once it is closed.
	 */
	public void setHold(boolean hold)
	{
		setModal(hold);
	}

	public void setDestroyOnClose(boolean destroyOnClose)
	{
		this.destroyOnClose = destroyOnClose;
	}

	protected void closeDialog()
	{
		if (destroyOnClose)
		{
			super.closeDialog();
		}
		else
		{
			setVisible(false);
		}
	}

	private void showLog(String path)
	{
		if (path == null)
		{
			return;
		}
		try
		{
			jLogTextArea.setText(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
			jLogTextArea.setCaretPosition(0);
		}
		catch (IOException e)
		{
			jLogTextArea.setText(e.getMessage());
		}
	}
}
