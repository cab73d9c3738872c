package com.ixdaria.obc.ui;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetTask;
import com.ixdaria.encryptedio.FileBackupSet;
import com.ixdaria.obc.ui.window.JMessageDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Message dialogs of the UI, shown over the window of the given component.
 */
public class Dialogs
{
	public static void showMessage(Component parent, String message)
	{
		show(parent, message, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showInfo(Component parent, String message)
	{
		show(parent, message, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarning(Component parent, String message)
	{
		show(parent, message, JOptionPane.WARNING_MESSAGE);
	}

	public static void showError(Component parent, String message)
	{
		show(parent, message, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The Exchange mail (MAPI) native library could not be loaded.
	 */
	public static void showNativeDllError()
	{
		showError(null, Messages.bundle.getMessage("EXCHANGE_RUN_32_BIT"));
	}

	public static void showNativeLibraryError()
	{
		showNativeDllError();
	}

	public static void showMapiLibraryError()
	{
		showNativeDllError();
	}

	/**
	 * Starts the seed load of backupSet into crs, the seed load destination the options dialog
	 * passes fourth, on a thread of its own, as the SeedLoad tool runs a file set (FileBackupSet
	 * enables the seed load mode), in a session named by the current time. spoolLocation, the
	 * dialog's backup destination, is not taken. Returns the running task.
	 */
	public static BackupSetTask startSeedLoad(BackupSet backupSet, BackupSetEvent backupSetEvent, String spoolLocation, String crs)
	{
		BackupSetTask task = new FileBackupSet(AppContext.getBackupContext(), backupSet.getId(), BackupSetTask.getTimestamp(), crs, backupSetEvent);
		new Thread(task, "SeedLoad_" + backupSet.getId()).start();
		return task;
	}

	static void show(Component parent, String message, int messageType)
	{
		Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		if (owner instanceof Dialog)
			new JMessageDialog((Dialog) owner, message, messageType).setVisible(true);
		else
			new JMessageDialog(owner instanceof Frame ? (Frame) owner : null, message, messageType).setVisible(true);
	}
}
