/*
 * Holds the shared state of one restore run: resources and message keys, the confirmation,
 * encryption and VMware dialogs, platform helpers, a WorkerPool sized from the processor count,
 * and synchronized byte counters. Workers report bytes through recordSample and the adjust
 * methods. doAction2 rotates a 16-slot sample ring and pushes progress, remaining time, speed and
 * transferred counts to the listener, while resetProgress shows a finished state. The EventAdapter
 * is registered in the constructor and removed in finalize. The encryption state and hint persist
 * here between prompts.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.UtilEvent;
import com.ixdaria.afc.util.UtilEventListener;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.ui.AdvancedConfirmDialog;
import com.ixdaria.obc.ui.Labelled;
import com.ixdaria.obc.ui.VmwareLoginDialog;
import com.ixdaria.obc.ui.VmwareManualShutdownDialog;

import java.io.File;

public class RestoreTask extends com.ixdaria.afc.util.PeriodicWorker implements RestoreSetConstants
{
	/**
	 * Twice the processor count plus one, capped at 9: 2 processors give 5, and 8 give 9. This is
	 * the default worker count for logger.
	 */
	private static final int maxRetry =
			Math.min(9, (Platform.getProcessorCount() << 1) + 1);

	/**
	 * A ring of per-tick byte counts, where -1 marks a slot never written; averageSampleSpeed
	 * leaves such slots out.
	 */
	protected int[] samples = new int[16];
	protected int sampleIndex = 0;

	public long startTime = System.currentTimeMillis();

	public final ObcRes res = AppContext.getResources();
	public final com.ixdaria.afc.util.WorkerPool logger;
	public final Labelled ENCRYPT_DIALOG;
	public final AdvancedConfirmDialog CONFIRM_DIALOG;
	public final VmwareLoginDialog VMWARE_LOGIN_DIALOG;
	public final VmwareManualShutdownDialog VMWARE_MANUAL_SHUTDOWN_DIALOG;

	public final String optionName;
	public final BackupSetConfig source;
	public final PendingSet pendingSet = new PendingSet();
	public final AppContext host;
	public final WindowsUtil windowsUtil;
	public final NixUtil nixUtil;
	public final MacUtil macUtil;

	public boolean skipExisting;

	public final SessionManager sessionMgr;

	public boolean cancelled = false;
	public String destPath;
	public boolean paused = false;
	public boolean verbose;
	public boolean firstOption;
	public boolean secondOption;
	public File restoreDir;
	public FileFilter status;
	public String lastMessage = "";
	public boolean interruptible = true;

	public final ProgressListener listener;

	public final UtilEvent events = new UtilEvent();
	public final DeltaEventDispatcher queue = new DeltaEventDispatcher();

	private int activeCount = 0;
	private int failedCount = 0;
	private long sentBytes = 0;
	private long totalBytes = 0;
	private long recvBytes = 0;
	private long doneBytes = 0;

	private String encryptionHint = null;
	private int encryptionState = -1;

	public int firstConfirmChoice = -1;
	public int secondConfirmChoice = -1;
	public int thirdConfirmChoice = -1;
	public int fourthConfirmChoice = -1;
	public int fifthConfirmChoice = -1;
	public boolean cdpRestore = false;

	public String skipMessageKey = "ONLINE_RESTORE_CMD_SKIP_MSG";
	public String fullFileMessageKey = "RESTORE_FULL_FILE";
	public String deltaFileMessageKey = "RESTORE_DELTA_FILE";
	/**
	 * Resolved once here, which works because res is declared above and field initializers run in
	 * declaration order.
	 */
	public String incorrectKeyMessage = res.getMessage("RESTORER_INCORRECT_KEY");
	public String stopSuccessKey = "RESTORE_STOP_SUCCESS";
	public String stopWarningKey = "RESTORE_STOP_SUCCESS_WITH_WARNING";
	public String stopErrorKey = "RESTORE_STOP_SUCCESS_WITH_ERROR";
	public String stopByUserKey = "RESTORE_STOP_BY_USER";
	public String fileDownloadedKey = "RESTORE_MGR_FILE_DOWNLOADED";
	public String mergeFileKey = "MERGE_RESTORE_FILE";
	public String restoreFileKey = "BS_RESTORE_FILE";
	public String downloadingKey = "RESTORE_MGR_DOWNLOADING";
	public String errorKey = "RESTORE_MGR_ERROR";
	public String skipMessage = res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", res.getMessage(skipMessageKey));

	public UtilEventListener eventAdapter = new EventAdapter(this);

	public RestoreTask(AppContext host, BackupSetConfig source, String optionName,
			File restoreDir, boolean skipExisting, Labelled ENCRYPT_DIALOG, AdvancedConfirmDialog CONFIRM_DIALOG,
			VmwareLoginDialog VMWARE_LOGIN_DIALOG, VmwareManualShutdownDialog VMWARE_MANUAL_SHUTDOWN_DIALOG,
			ProgressListener listener, boolean isCdpRestore)
	{
		super(500L);

		this.host = host;
		this.source = source;
		sessionMgr = source.getSessionManager();
		this.restoreDir = restoreDir;
		this.skipExisting = skipExisting;
		this.optionName = optionName;

		windowsUtil = host.getWindowsUtil();
		nixUtil = host.getNixUtil();
		macUtil = host.getMacUtil();

		String loggerName = "[RestoreOption][" + this.optionName + "]";
		int maxRetry4Logger = RestoreTask.maxRetry;
		try
		{
			// A RESTORE_THREAD_COUNT that parses as an integer overrides the processor-based
			// default.
			maxRetry4Logger = Integer.parseInt(com.ixdaria.obc.core.bset.file.cdp.CdpConfig.RESTORE_THREAD_COUNT);
		}
		catch (NumberFormatException nfe)
		{
			// keep the default
		}
		this.logger = new com.ixdaria.afc.util.WorkerPool(loggerName, maxRetry4Logger);

		events.addListener(eventAdapter);

		this.ENCRYPT_DIALOG = ENCRYPT_DIALOG;
		this.CONFIRM_DIALOG = CONFIRM_DIALOG;
		this.VMWARE_LOGIN_DIALOG = VMWARE_LOGIN_DIALOG;
		this.VMWARE_MANUAL_SHUTDOWN_DIALOG = VMWARE_MANUAL_SHUTDOWN_DIALOG;
		this.listener = listener;

		// Marks every slot unused, so speed averages cover only slots that have received data.
		for (int i = 0; i < samples.length; i++) {
			samples[i] = -1;
		}

		this.cdpRestore = isCdpRestore;
	}

	/**
	 * Synchronized, so threads asking at the same moment get the dialog one after another. Without
	 * a dialog the result is -1.
	 */
	public synchronized int askConfirm(int mode, String aptPath, String skipMsg, String skipMsgAndApplyAllForSimilarFiles, String skipMsgAndIgnoreAllExceptions)
	{
		// Without a dialog, return at once instead of blocking the caller
		if (CONFIRM_DIALOG == null)
		{
			return -1;
		}

		CONFIRM_DIALOG.showConfirm(mode, aptPath, skipMsg, skipMsgAndApplyAllForSimilarFiles, skipMsgAndIgnoreAllExceptions);

		return CONFIRM_DIALOG.getChoice();
	}

	/**
	 * Calling with add true and then with add false, using the same values, restores every
	 * counter. totalBytes is the denominator of the progress percentage.
	 */
	public synchronized void adjustSent(boolean add, boolean changeConter, long sent, long total)
	{
		if (add) {
			if (changeConter)
				activeCount++;

			sentBytes += total;
			totalBytes += sent;
		}
		else {
			if (changeConter)
				activeCount--;

			sentBytes -= total;
			totalBytes -= sent;
		}
	}

	/**
	 * The inverse pair works as in adjustSent. failedCount is reported by doAction2 as the
	 * transferred count, and doneBytes is the progress numerator.
	 */
	public synchronized void adjustReceived(boolean add, boolean changeCounter, long sent, long total)
	{
		if (add) {
			if (changeCounter)
				failedCount++;

			recvBytes += total;
			doneBytes += sent;
		}
		else {
			if (changeCounter)
				failedCount--;

			recvBytes -= total;
			doneBytes -= sent;
		}
	}

	/**
	 * Adds cur to the current ring slot, turning an unused -1 into 0 first. It also adds to the
	 * received totals without touching failedCount.
	 */
	public synchronized void recordSample(long cur, long total)
	{
		if (samples[sampleIndex] < 0)
			samples[sampleIndex] = 0;
		samples[sampleIndex] += cur;
		adjustReceived(true, false, cur, total);
	}

	protected synchronized void doAction2()
	{
		// increment the sample index
		sampleIndex++;
		if (sampleIndex == samples.length)
		{
			sampleIndex = 0;
		}
		// check whether or not the new sample contains value
		if (samples[sampleIndex] > 0)
		{
			// A slot still holding data from 16 ticks earlier is zeroed for reuse; a -1 slot stays
			// unused until recordSample writes it.
			samples[sampleIndex] = 0;
		}

		// For example, 250 of 1000 bytes gives 25, and a zero total shows 0.
		int progress = (totalBytes == 0) ? 0 : (int) (doneBytes * 100 / totalBytes);
		long totalLeft = totalBytes - doneBytes;
		long speed = averageSampleSpeed();
		// speed is sixteen times the average sample, so speed >> 3 is twice that average and is
		// never 0 when speed is nonzero. For example, an average of 1000 gives a speed of 16000,
		// and 10000 bytes left give 5000 / 2000 = 2.
		long estTime = (speed == 0) ? 0 : ((totalLeft >> 1) / (speed >> 3)); // divide by 2; divide by 8 to bytes

		SpeedInfo speedInfo = new SpeedInfo();
		speedInfo.estimatedTime = estTime;
		speedInfo.remainingBytes = totalLeft;

		ByteCounts byteCounts = new ByteCounts();
		byteCounts.count = failedCount;
		byteCounts.bytes = doneBytes;

		listener.setProgress(new  Integer(progress));
		listener.setRemaining(speedInfo);
		listener.setSpeed(new Long(speed));
		listener.setTransferred(byteCounts);
	}

	/**
	 * Shows a finished state: 100 percent, nothing remaining, and a speed taken over the whole run
	 * rather than from the sample ring.
	 */
	protected void resetProgress()
	{
		SpeedInfo speedInfo = new SpeedInfo();
		speedInfo.estimatedTime = 0;
		speedInfo.remainingBytes = 0;
		listener.setRemaining(speedInfo);
		listener.setProgress(new Integer(100));
		long speed = currentSpeed();
		listener.setSpeed(new Long(speed));
	}

	private long averageSampleSpeed()
	{
		int count = 0;
		int total = 0;

		int i = 0;
		while (i < samples.length) {
			if (samples[i] >= 0) {
				count++;
				total += samples[i];
			}
			i++;
		}

		// For example, slots holding 1000 and 3000, with the rest at -1, average to 2000, which
		// times 16 gives 32000.
		return (count == 0) ? 0 : (((total / count) << 1) << 3); // average of the used samples, doubled, in bits
	}

	private long currentSpeed()
	{
		long elapsed = System.currentTimeMillis() - startTime;
		// For example, 5000 bytes after 2000 ms is 2500 bytes per second, which shifts to 20000.
		return (elapsed == 0) ? 0 : ((doneBytes * 1000 / elapsed) << 3); // bytes per second * 8 in bits unit
	}

	protected void finalize() throws Throwable
	{
		super.finalize();

		// Unregisters the adapter added in the constructor.
		events.removeListener(eventAdapter);
	}

	public synchronized void promptEncryption(String title, String message, String hint)
	{
		// States 0 and 3 stop further prompts, and the initial -1 allows the first one. The dialog
		// reappears only while no hint is stored or the caller's hint equals it, and the dialog's
		// code and label become the new state and hint.
		if (0 != encryptionState &&
			3 != encryptionState) {

			if (encryptionHint == null || hint.equals(encryptionHint)) {
				ENCRYPT_DIALOG.setProperty(title, message);
				encryptionState = ENCRYPT_DIALOG.getCode();
				encryptionHint = ENCRYPT_DIALOG.getLabel();
			}
		}
	}

	public synchronized String getEncryptionHint()
	{
		return encryptionHint;
	}

	public synchronized int getEncryptionState()
	{
		return encryptionState;
	}

	/**
	 * Reports the cdpRestore flag passed to the constructor.
	 */
	public synchronized boolean isFullRestore()
	{
		return cdpRestore;
	}
}
