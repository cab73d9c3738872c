package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.UploadedInfo;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetTask;
import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;
import com.ixdaria.obc.ui.ActionHandler;
import com.ixdaria.obc.ui.SizeFormatter;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Backup progress dialog of the main window: starts the backup of one set and shows its log
 * messages, the elapsed time, the percentage done and the size uploaded until the job completes
 * or is stopped.
 */
public class JMultitaskBackupProgressDialog extends JDialog
{
	protected final BackupSetEvent backupSetEvent = new BackupSetEvent();

	protected JLabel jElapsedTimeVLabel = new JLabel("00:00:00");
	protected JTextArea jLogArea = new JTextArea(12, 50);
	protected JButton jStopButton = new JButton(UIResources.resources.getMessage("CANCEL"));

	protected JLabel jLocalCopyLabel = new JLabel(UIResources.resources.getMessage("LOCAL_COPY") + " :");
	protected JLabel jUploadSizeLabel = new JLabel(UIResources.resources.getMessage("UPLOADED") + " :");
	protected JLabel jUploadSizeVLabel = new JLabel();
	protected JProgressBar jProgressBar = new JProgressBar(0, 100);
	protected JPanel jUploadPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	protected JLabel jDeltaMsgLabel = new JLabel();

	protected boolean finished = false;

	/**
	 * The set and the task of a job a subclass starts itself (the seed load).
	 */
	protected BackupSet backupSet;
	protected BackupSetTask task;

	private final long startTime = System.currentTimeMillis();

	private final Timer elapsedTimer = new Timer(1000, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Whole seconds, rounded down.
			long sec = (System.currentTimeMillis() - startTime) / 1000L;
			jElapsedTimeVLabel.setText(String.format("%02d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60));
		}
	});

	protected JMultitaskBackupProgressDialog()
	{
		this((Frame) null);
	}

	protected JMultitaskBackupProgressDialog(Frame parent)
	{
		super(parent, UIResources.resources.getMessage("BACKUP"), false);
		init();
	}

	protected JMultitaskBackupProgressDialog(Dialog parent)
	{
		super(parent, UIResources.resources.getMessage("BACKUP"), false);
		init();
	}

	private void init()
	{
		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
		header.add(new JLabel(UIResources.resources.getMessage("ELAPSED_TIME") + " :"));
		header.add(jElapsedTimeVLabel);
		jProgressBar.setStringPainted(true);
		header.add(jProgressBar);
		jUploadPanel.add(jUploadSizeLabel);
		jUploadPanel.add(jUploadSizeVLabel);
		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		north.add(header);
		north.add(jLocalCopyLabel);
		north.add(jUploadPanel);
		north.add(jDeltaMsgLabel);
		jLogArea.setEditable(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jStopButton);
		jStopButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onStop();
			}
		});
		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(north, BorderLayout.NORTH);
		content.add(new JScrollPane(jLogArea), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Stops a running backup; once the job has ended the button closes the dialog.
	 */
	protected void onStop()
	{
		if (finished)
		{
			dispose();
			return;
		}
		jStopButton.setEnabled(false);
		backupSetEvent.fireInterruptedByUserEvent(UIResources.resources.getMessage("USER_INTERRUPTED"));
	}

	protected void appendLog(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				jLogArea.append(message + "\n");
			}
		});
	}

	/**
	 * The engine's total percentage (an Integer) and the bytes its uploaded info counts so far.
	 */
	protected void showProgress(final Object percent, final Object uploaded)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (percent instanceof Number)
					jProgressBar.setValue(((Number) percent).intValue());
				if (uploaded instanceof UploadedInfo)
					jUploadSizeVLabel.setText(SizeFormatter.toSizeString(((UploadedInfo) uploaded).bytes));
			}
		});
	}

	protected void finishBackup()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				finished = true;
				elapsedTimer.stop();
				jStopButton.setText(UIResources.resources.getMessage("CLOSE"));
				jStopButton.setEnabled(true);
			}
		});
	}

	/**
	 * Shows the log of a finished job; the backup has no log of its own here, a subclass that
	 * keeps one overrides this.
	 */
	protected void showLogDialog(String path)
	{
	}

	protected void initProgress()
	{
		elapsedTimer.start();
	}

	protected void stopProgress()
	{
		elapsedTimer.stop();
		finishBackup();
	}

	protected void destroy()
	{
		elapsedTimer.stop();
		dispose();
	}

	/**
	 * The dialog's event with the listener that shows the job's messages and its end.
	 */
	protected BackupSetEvent createBackupSetEvent()
	{
		backupSetEvent.addListener(new AbstractLogListener()
		{
			public void doLogInfo(LogEvent event)		{ appendLog(String.valueOf(event.getData())); }
			public void doLogWarn(LogEvent event)		{ appendLog(String.valueOf(event.getData())); }
			public void doLogError(LogEvent event)		{ appendLog(String.valueOf(event.getData())); }
			// BackupSetEvent hands the total percentage to onConnect and the uploaded info to
			// onLogin.
			public void onConnect(LogEvent event)		{ showProgress(event.getData(), null); }
			public void onLogin(LogEvent event)		{ showProgress(null, event.getData()); }
			// BackupSetEvent hands completion to onRestore, and the stop by the user, by the
			// system and by the quota to onFileEnd, onFileStart and onFileSkip.
			public void onRestore(LogEvent event)		{ finishBackup(); }
			public void onFileEnd(LogEvent event)		{ stopped(event); }
			public void onFileStart(LogEvent event)		{ stopped(event); }
			public void onFileSkip(LogEvent event)		{ stopped(event); }

			private void stopped(LogEvent event)
			{
				appendLog(String.valueOf(event.getData()));
				finishBackup();
			}
		});
		return backupSetEvent;
	}

	private void startBackup(BackupSetInfo backupSet, String advancedOptions, String runTimeParameters) throws Exception
	{
		createBackupSetEvent();
		elapsedTimer.start();
		ActionHandler.startBackup2(this, backupSet, backupSetEvent, advancedOptions, runTimeParameters);
	}

	/**
	 * Opens the dialog and starts the backup of backupSet; the backup type, if any, is shown in
	 * the title. If the backup fails to start, the dialog is closed and the exception reaches the
	 * caller.
	 */
	public static void showDialog(Frame parent, BackupSetInfo backupSet, String advancedOptions, String backupType) throws Exception
	{
		showDialog(parent, backupSet, advancedOptions, backupType, "");
	}

	/**
	 * As above, with the run's in-file delta mode ("F", "D" or "I"; empty for the set's own).
	 */
	public static void showDialog(Frame parent, BackupSetInfo backupSet, String advancedOptions, String backupType, String deltaMode) throws Exception
	{
		JMultitaskBackupProgressDialog dlg = new JMultitaskBackupProgressDialog(parent);
		if (backupType != null && backupType.length() > 0)
		{
			dlg.setTitle(dlg.getTitle() + " - " + backupType);
		}
		try
		{
			dlg.startBackup(backupSet, advancedOptions, deltaMode);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			dlg.elapsedTimer.stop();
			dlg.dispose();
			throw t;
		}
	}
}
