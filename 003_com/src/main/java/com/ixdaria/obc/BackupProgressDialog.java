/*
 * Runs a backup inside a progress dialog and displays its status. Each static entry point builds
 * the dialog, starts the elapsed-time worker, starts a spooled backup through SettingsStore, and
 * then shows the dialog. The backup is given a BackupSetEvent whose only listener is a
 * ProcessEventAdapter bound to this dialog. If starting or showing throws, onClose runs and the
 * exception is rethrown. While the backup runs, the protected setters update the bar, file, time,
 * size and rate labels. finishBackup turns the cancel button into a CLOSE action and enables the
 * log button; after that, closing cleans up and stops the log panel.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Backup progress dialog.
 */
@SuppressWarnings("serial")
public class BackupProgressDialog extends OkCancelDialog
{
	/**
	 * Loaded once, when the class loads, from the classpath; it is shown on the OK button, which
	 * serves as the log viewer.
	 */
	private static final Icon logoIcon = new ImageIcon(BackupProgressDialog.class.getResource("/images/ico-b_log.png"));

	public static void showInDialog(java.awt.Dialog owner, BackupSet backupSet, 
		String logDir, String newLogFileName)	throws
			LotusExpt,
			MSExchangeExpt,
			com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled,
			com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary,
			com.ixdaria.afc.microsoft.SystemStateExpt.SystemStateNotAvailable,
			Windows2008Exception, ShadowProtectException3,
			java.io.IOException,
			java.sql.SQLException
	{
		// The worker starts before startBackup. If startBackup fails, finishBackup has already
		// enabled the cancel button as CLOSE, so the onClose in the catch really tears the dialog
		// down instead of returning early.
		BackupProgressDialog dlg = new BackupProgressDialog(owner);

		dlg.startWorker();
		
		// Clean up if the backup fails to start.
		try
		{
			dlg.startBackup(backupSet, logDir, newLogFileName);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			dlg.onClose();
			throw t;
		}
	}

	public static void showInFrame(java.awt.Frame owner, BackupSet backupSet,
		String logDir, String newLogFileName)	throws
			LotusExpt,
			MSExchangeExpt,
			com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled,
			com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary,
			com.ixdaria.afc.microsoft.SystemStateExpt.SystemStateNotAvailable,
			Windows2008Exception, ShadowProtectException3,
			java.io.IOException,
			java.sql.SQLException
	{
		// Same sequence as showInDialog, but the dialog is owned by a Frame.
		BackupProgressDialog dlg = new BackupProgressDialog(owner);

		dlg.startWorker();
		try
		{		
			dlg.startBackup(backupSet, logDir, newLogFileName);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			dlg.onClose();
			throw t;
		}
	}

	public static void show(BackupSet backupSet, String logDir, String newLogFileName)	throws
			LotusExpt,
			MSExchangeExpt,
			com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled,
			com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary,
			com.ixdaria.afc.microsoft.SystemStateExpt.SystemStateNotAvailable,
			Windows2008Exception, ShadowProtectException3,
			java.io.IOException,
			java.sql.SQLException
	{
		// Same sequence again, for a dialog with no owner.
		BackupProgressDialog dlg = new BackupProgressDialog();

		dlg.startWorker();
		
		try
		{		
			dlg.startBackup(backupSet, logDir, newLogFileName);
			dlg.setVisible(true);
		}
		catch (Throwable t)
		{
			dlg.onClose();
			throw t;
		}
	}

	protected BackupProgressDialog()
	{
		// Field initializers have already created every component, so init only lays them out and
		// sets initial values. An exception there is printed and the dialog is left partly built.
		init();
	}

	protected BackupProgressDialog(java.awt.Frame owner)
	{
		super(owner);
		init();
	}
	protected BackupProgressDialog(java.awt.Dialog owner)
	{
		super(owner);
		init();
	}

	protected void showReport(String message)
	{
		// mBackupSet stays null until startBackup accepts a set, so the report cannot open before
		// a backup was started. The report dialog is non-modal, so this dialog stays usable while
		// it is open.
		if (mBackupSet == null) return;
		
		OverviewDialog dialog = new OverviewDialog(this,
			mBackupSet.getFileTree(), mLogFileName, message);
		dialog.setModal(false);
		dialog.setResizable(false);
		dialog.setVisible(true);
	}
	protected final void doOK()
	{
		// The OK button is labelled as the log view and is enabled only by finishBackup; it opens
		// the report with an empty message.
		showReport("");
	}
	
	/**
	 * The timer is started by the static entry points and stopped only in finishBackup.
	 */
	protected final void startWorker()	{ mBackupWorker.start(); }
	protected final void stopWorker()	{ mBackupWorker.stopTimer(); }

	protected final BackupSetEvent attachEvent()
	{
		// One BackupSetEvent object is reused for the dialog's lifetime. Clearing it first ensures
		// that exactly one adapter for this dialog receives the backup's events.
		mBackupEvent.removeAllListeners();

		ProcessEventAdapter listener = new ProcessEventAdapter(this);
		mBackupEvent.addListener(listener);
		return mBackupEvent;
	}

	private void startBackup(BackupSet backupSet, String logDir, String newLogFileName) throws
			LotusExpt,
			MSExchangeExpt,
			com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled,
			com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary,
			com.ixdaria.afc.microsoft.SystemStateExpt.SystemStateNotAvailable,
			Windows2008Exception, ShadowProtectException3,
			java.io.IOException,
			java.sql.SQLException
	{
		// A null set returns at once without starting anything, and leaves mLogFileName empty.
		if (backupSet == null) return;
		
		mBackupSet = backupSet;
		
		BackupSetEvent event = attachEvent();
		try
		{
			mLogFileName = SettingsStore.startSpooledBackup(backupSet, event, logDir, newLogFileName);
		}
		catch (Throwable t)
		{
			// Switches the dialog to its finished state, shows the failure text, then rethrows so
			// the static caller also closes the dialog.
			finishBackup();
			ActionHandler4.showInfoDialog(BackupProgressDialog.this, t.getMessage());
			throw t;
		}
	}

	protected void confirmCancel()
	{
		int choice = ConfirmDialog.showDialog(this,
			UIRes.res.getMessage("CONFIRM_BACKUP_CANCEL"),
			UIRes.res.getMessage("CONFIRM_BACKUP_CANCEL_QUESTION"));
		
		// Only choice 0 of the confirmation proceeds; any other answer leaves the backup running.
		if (choice != 0) return;
		
		if (mBackupEvent != null)
		{
			// The flag makes finishBackup keep the elapsed time and progress as they were.
			// Disabling cancel while it still means CANCEL stops the interruption from being sent
			// twice.
			mIsInterrupted = true;
			mBackupEvent.fireInterruptedByUserEvent(
			UIRes.res.getMessage("USER_INTERRUPTED"));
			
			if (!"CLOSE".equals(cancelButton.getAction()))
				cancelButton.setEnabled(false);
		}
		else
		{
			finishBackup();
		}
		return;
	}
	
	final protected void setFileProgress(String statusText, String file, int progress)
	{
		mCurrentFileLabel.setText(statusText);
		
		String subFolder = "";
		String fileName = "";
				
		// Splits off the leading folder for the west label. For example, "//srv/f.txt" with "/" as
		// separator gives firstSep 0 and secondSep 1, so the folder is "//" and the name
		// "srv/f.txt". With progress 40, the name becomes "srv/f.txt (40%)". With one separator
		// only, the split is at the first one. A null or empty file clears both labels, and a
		// progress of -1 adds no percentage.
		if (file != null && !"".equals(file))
		{
			int firstSep = file.indexOf(
				File.separator);
			
			if (firstSep != -1)
			{
				int secondSep = file.indexOf(File.separator,
					firstSep + 1);
				
				if (secondSep != -1 && secondSep == firstSep + 1)
				{
					subFolder = file.substring(0, secondSep + 1);
					fileName = file.substring(secondSep + 1);
				}
				else
				{				
					subFolder = file.substring(0, firstSep + 1);
					fileName = file.substring(firstSep + 1);
				}
			}
			else
			{
				fileName = file;
			}

			if (progress != -1)
				fileName += " (" + progress + "%)";
		}

		mFolderLabel.setText(subFolder);
		// The folder text changes the width of the west label, so the row is laid out again before
		// the name is set.
		filePanel.validate();

		mFileNameLabel.setText(fileName);
	}

	final protected void setProgressValue(int progress)
	{
		mProgressBar.setValue(progress);		
		// The bar's text mirrors its value; for example, 42 shows "42%".
		mProgressBar.setString(progress + "%");
	}

	final protected void setElapsedTime(long elapsedTimeMillis, long totalUploadedSize)
	{
		String value = FormatHelper.formatDuration(elapsedTimeMillis);
		// The size is appended only when it is positive, so the call (0, 0) shows just the
		// formatted zero duration.
		if (totalUploadedSize > 0)
		{
			value += " (" + SizeFormatter2.formatBinarySizeWithDigits(totalUploadedSize, 2, 2) + ")";
		}
		
		elapsedTimeValue.setText(value);
	}

	final protected void setUploadedSize(long uploadedSize, long uploadedFileCount)
	{
		String value = SizeFormatter2.formatBinarySizeWithDigits(uploadedSize, 2, 2) +
			" (" + FormatHelper.formatFileCount(uploadedFileCount) + ")";
		uploadedValue.setText(value);
	}

	final protected void setTransferRate(long transferRate)
	{
		// Uses the decimal size formatter with a "bit/s" suffix, while uploaded amounts use the
		// binary formatter.
		String value = SizeFormatter2.formatDecimalSize(transferRate, 2, 2) + "bit/s";
		transferRateValue.setText(value);
	}

	final protected void onOpened() {}
	final protected void onClose()
	{
		// A disabled cancel button makes closing do nothing. This holds from initProgress until
		// enableClose or finishBackup, and after a confirmed cancel. Otherwise a CLOSE action
		// tears down the dialog and a CANCEL action asks for confirmation.
		if (!cancelButton.isEnabled()) return;
		
		if ("CLOSE".equals(cancelButton.getAction()))
		{
			cleanupTempFiles();
			closeLogPanel();
			super.onClose();
		}
		else if ("CANCEL".equals(cancelButton.getAction()))
		{
			confirmCancel();
		}
	}

	protected void cleanupTempFiles()
	{
		try
		{
			// Any Exception is ignored so that closing always continues.
			ProfileHandler.verifyAccount();
		}
		catch (Exception e) { /* Ignore errors */ }
	}

	final public void closeLogPanel()
	{
		// Stops the log panel before clearing it.
		logPanel.stop();
		logPanel.clear();
	}
	
	final protected void enableClose()
	{
		// Re-enables the cancel button without changing its action.
		cancelButton.setEnabled(true);
	}
	
	final protected void finishBackup()
	{
		stopWorker();

		// When the run was neither interrupted nor flagged complete, the elapsed time is reset to
		// zero and the bar is forced to 100. The rate is always reset.
		if (!mIsInterrupted && !mIsCompleted)
		{
			setElapsedTime(0, 0);
			setProgressValue(100);
		}
		setTransferRate(0);

		cancelButton.setAction("CLOSE");
		cancelButton.setText(UIRes.res.getMessage("CLOSE"));
		cancelButton.setEnabled(true);
		
		okButton.setEnabled(true);
	}
	
	/**
	 * Set by confirmCancel; together with mIsCompleted it decides whether finishBackup overwrites
	 * the final progress values.
	 */
	protected boolean mIsInterrupted = false;
	protected boolean mIsCompleted = false;
	
	/**
	 * Holds the log file name returned by startSpooledBackup; it is empty until a backup starts.
	 */
	protected String mLogFileName = "";
	protected BackupSetEvent mBackupEvent = new BackupSetEvent();
	protected BackupSet mBackupSet = null;
	protected ElapsedTimer mBackupWorker = new ElapsedTimer(this);

	protected HeaderPanel2 progressPanel = new HeaderPanel2();
	JPanel mainPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	JPanel contentPanel2 = new JPanel();
	BorderLayout contentLayout2 = new BorderLayout(0, 5);
	JPanel statusPanel = new JPanel();
	StyledProgressBar mProgressBar = new StyledProgressBar(this);
	JPanel statsPanel = new JPanel();
	GridLayout statusLayout = new GridLayout(0, 1, 0, 2);
	JIxdariaLabel mCurrentFileLabel = new JIxdariaLabel();
	JPanel filePanel = new JPanel();
	BorderLayout filePanelLayout = new BorderLayout();
	JIxdariaLabel mFolderLabel = new JIxdariaLabel();
	PathLabel mFileNameLabel = new PathLabel(4);
	BorderLayout statsLayout = new BorderLayout(8, 0);
	JPanel labelPanel = new JPanel();
	JPanel valuePanel = new JPanel();
	GridLayout labelLayout = new GridLayout(0, 1, 0, 2);
	GridLayout valueLayout = new GridLayout(0, 1, 0, 2);
	JIxdariaLabel estimatedTimeLeftLabel = new JIxdariaLabel(
		UIRes.res.getMessage("ESTIMATED_TIME_LEFT") + " :");
	protected JIxdariaLabel uploadedLabel = new JIxdariaLabel(UIRes.res.getMessage("UPLOADED") + " :");
	JIxdariaLabel elapsedTimeLabel = new JIxdariaLabel(UIRes.res.getMessage("ELAPSED_TIME") + " :");
	JIxdariaLabel transferRateLabel = new JIxdariaLabel(UIRes.res.getMessage("TRANSFER_RATE") + " :");
	JIxdariaLabel elapsedTimeValue = new JIxdariaLabel();
	JIxdariaLabel estimatedTimeLeftValue = new JIxdariaLabel();
	JIxdariaLabel uploadedValue = new JIxdariaLabel();
	JIxdariaLabel transferRateValue = new JIxdariaLabel();
	LogRefresher logPanel = new LogRefresher();
	
	private void jbInit()
	{
		// contentPanel2 sits at the top of mainPanel. It stacks the status rows (the current-file
		// label over the folder and file row), the progress bar, and the stats panel. In the stats
		// panel, a single-column label grid sits west of a single-column value grid.
		mainPanel.setLayout(mainLayout);
		contentPanel2.setLayout(contentLayout2);
		statusPanel.setLayout(statusLayout);
		filePanel.setLayout(filePanelLayout);
		statsPanel.setLayout(statsLayout);
		labelPanel.setLayout(labelLayout);
		valuePanel.setLayout(valueLayout);
		contentPanel2.setBorder(BorderFactory.createEmptyBorder(36, 36, 36, 36));
	
		// Make everything transparent within the dialog
		contentPanel2.setOpaque(false);
		mainPanel.setOpaque(false);
		statsPanel.setOpaque(false);
		statusPanel.setOpaque(false);
		filePanel.setOpaque(false);
		labelPanel.setOpaque(false);
		valuePanel.setOpaque(false);

		setTitle(UIRes.res.getMessage("BACKUP"));
		mainPanel.add(contentPanel2,  BorderLayout.NORTH);
		contentPanel2.add(mProgressBar, BorderLayout.CENTER);
		contentPanel2.add(statsPanel,  BorderLayout.SOUTH);
		statsPanel.add(labelPanel,  BorderLayout.WEST);
		labelPanel.add(estimatedTimeLeftLabel, null);
		labelPanel.add(uploadedLabel, null);
		labelPanel.add(elapsedTimeLabel, null);
		contentPanel2.add(statusPanel,  BorderLayout.NORTH);
		statusPanel.add(mCurrentFileLabel, null);
		statusPanel.add(filePanel, null);
		filePanel.add(mFileNameLabel, BorderLayout.CENTER);
		statsPanel.add(valuePanel, BorderLayout.CENTER);
		valuePanel.add(elapsedTimeValue, null);
		valuePanel.add(uploadedValue, null);
		valuePanel.add(estimatedTimeLeftValue, null);
		labelPanel.add(transferRateLabel, null);
		valuePanel.add(transferRateValue, null);
		filePanel.add(mFolderLabel, BorderLayout.WEST);
	}
	
	private void init()
	{
		try
		{
			jbInit();
			initProgress();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initProgress()
	{		
		progressPanel.setMessage(
			UIRes.res.getMessage("BACKUP_PROGRESS"));
		// Puts mainPanel inside a header panel in the dialog's centre and places the log panel at
		// the south of the content pane.
		progressPanel.getContentPanel().add(mainPanel,
			BorderLayout.CENTER);
		progressPanel.getMessageLabel().setBorder(
			BorderFactory.createEmptyBorder(0, 34 ,
			0, 10));
		getCenterPanel().setBorder(null);
		
		// Make the content panel transparent		
		getCenterPanel().setOpaque(false);
		getCenterPanel().add(progressPanel, BorderLayout.CENTER);
		
		// Show log viewer panel
		getContentPane().add(logPanel, BorderLayout.SOUTH);

		// Status/ Error view button
		okButton.setText(UIRes.res.getMessage("VIEW_LOG"));

		// Add icon on log button
		okButton.setIcon(logoIcon);
		
		// Do not enable OK button until backup is completed
		okButton.setEnabled(false);

		// The log button is hidden entirely when FeatureFlags disables log viewing; it is still
		// enabled by finishBackup.
		okButton.setVisible(!FeatureFlags.isLogViewDisabled());

		cancelButton.setAction("CANCEL");
		// With cancel disabled, onClose ignores close requests until enableClose or finishBackup
		// runs.
		cancelButton.setEnabled(false);
		
		// Initialize
		setElapsedTime(0, 0);
		setUploadedSize(0, 0);
		setTransferRate(0);

		dialogSize = new Dimension(468, 0);
	}
	
}
