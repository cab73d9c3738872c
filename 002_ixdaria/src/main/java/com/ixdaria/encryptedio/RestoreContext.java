/*
 * Holds the shared state of one restore run: the dialogs, the EventDispatcher ui, a
 * ConcurrencyManager that runs the restore tasks, planned and done byte totals, and a 16-slot ring
 * of bytes per slot used for the speed estimate. Tasks change the planned totals with updateCounts
 * and record finished bytes with addProgress, which writes into the current ring slot and the done
 * totals. updateProgress then advances the ring and pushes percentage, remaining bytes, estimated
 * time, speed and counts to ui, while reportInitialProgress pushes a finished state. Dialog calls
 * are synchronized, so tasks on several threads get one prompt at a time and share the key
 * entered.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileListener;
import com.ixdaria.afc.util.FileListenerRegistry;
import com.ixdaria.afc.util.IntervalTimer;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.afc.util.UtilEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.ui.ConfirmDialog;
import com.ixdaria.obc.ui.EncryptKeyDialog;
import com.ixdaria.obc.ui.VmwareLoginDialog;
import com.ixdaria.obc.ui.VmwareManualShutdownDialog;

public class RestoreContext
extends IntervalTimer
implements RestoreConstants
{
	/**
	 * Default task limit is twice the CPU count plus one, capped at 9: 2 CPUs give 5, while 8 CPUs
	 * give 17 and so 9. It is used only when RESTORE_THREADS does not parse as an int.
	 */
	private static final int maxThreads =
	Math.min ( 9, ( AppConfig.getCpuCount() << 1 ) + 1 );

	/**
	 * Bytes added per slot; a slot holding -1 has not been reached yet and is left out of
	 * calcSpeed's average.
	 */
	protected int[] progressBuckets = new int[16];
	protected int bucketIndex = 0;
	public	    long        startTime = System.currentTimeMillis();
	public	    final ObcRes    messages  = BackupContext.getResources();

	public	    final ConcurrencyManager                        logger;
	public	    final EncryptKeyDialog                        ENCRYPT_DIALOG;
	public	    final ConfirmDialog                        CONFIRM_DIALOG;
	public		final VmwareLoginDialog            VMWARE_LOGIN_DIALOG;
	public		final VmwareManualShutdownDialog	VMWARE_MANUAL_SHUTDOWN_DIALOG;

	public      final String                                    restoreName; // restore name
	public	    final RestoreFileSet                            backupSet;
	public		final TimestampedNameList            listeners = new TimestampedNameList();
	public		final BackupContext                             context;    // context info
	public	    final ProgressHandler                            fileSystem;
	public	    final BaseNixUtil       							 storage;
	public	    final MacUtil                                  settings;
	public	    boolean					overwriteAll;
	public	    final BackupSetEntry2						progressMonitor;

	public		boolean cancelled              = false;
	public	    String                                    currentMessage;
	public	    boolean					stopRequested  = false;
	public	    boolean                                         running;
	public	    boolean                                         complete;
	public	    boolean                                         active;
	public	    String                                    restoreRoot;
	public		DecryptOptions					restoreTree;
	public       String                                    pathPrefix = "";

	public	    boolean                                         showProgress   = true;
	public	    final EventDispatcher                  ui;
	public	    final FileListenerRegistry         listenerRegistry
	= new FileListenerRegistry();
	public	    final DeltaEventSource                        deltaSource = new DeltaEventSource();

	/**
	 * Planned totals are changed by updateCounts and done totals by updateTotals; updateProgress
	 * turns totalBytes and doneBytes into the percentage shown.
	 */
	private int								dirCount		= 0;
	private int								fileCount		= 0;
	private long							deltaBytes		= 0;
	private long							totalBytes		= 0;
	private long							doneDeltaBytes	= 0;
	private long							doneBytes		= 0;

	/**
	 * The key last entered in ENCRYPT_DIALOG and that dialog's last status; keyStatus starts at -1
	 * before any prompt.
	 */
	private String							encryptKey		= null;
	private int 							keyStatus		= -1;
	public int								lastDirProgress 	= -1;
	public int								lastFileProgress	= -1;
	public int								lastDeltaProgress	= -1;
	public int								lastByteProgress	= -1;
	public int								lastSpeedProgress	= -1;
	public boolean							showAll = false;
	/** Answers kept for all later files: 2 overwrites, 4 skips, -1 asks. */
	public int								overwriteMode = -1;
	public int								promptChoice = -1;
	public int								noPromptChoice = -1;
	public boolean							syncEnabled = false;
	public boolean							restoreToAlternatePath = false;
	public boolean							skipLinkTargetCheck = false;
	public String							cancelMessage = messages.getMessage("USER_INTERRUPTED");
    public String onlineSkipMsgKey = "ONLINE_RESTORE_CMD_SKIP_MSG";
	public String fullFileMsgKey = "RESTORE_FULL_FILE";
	public String deltaFileMsgKey = "RESTORE_DELTA_FILE";
	public String incorrectKeyMsg = messages.getMessage("RESTORER_INCORRECT_KEY");
	public String stopSuccessKey = "RESTORE_STOP_SUCCESS"; 
	public String stopWarningKey = "RESTORE_STOP_SUCCESS_WITH_WARNING"; 
	public String stopErrorKey = "RESTORE_STOP_SUCCESS_WITH_ERROR"; 
	public String stopByUserKey = "RESTORE_STOP_BY_USER";
	public String downloadedKey = "RESTORE_MGR_FILE_DOWNLOADED";
	public String mergeFileKey = "MERGE_RESTORE_FILE";
	public String bsRestoreFileKey = "BS_RESTORE_FILE";
	public String downloadingKey = "RESTORE_MGR_DOWNLOADING";
	public String errorKey = "RESTORE_MGR_ERROR"; 
    public String stopRestoreKey = "STOP_RESTORE";
	public String symbolMsg = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",messages.getMessage(onlineSkipMsgKey));
	public FileListener	eventListener = new UiEventForwarder( this );
	/** The restore job this run belongs to. */
	public RestoreJob session;
	/** Of a VM restore onto its host: the set's name, the stage reached, the answer kept for a VM already there (-1 asks) and the keys of its messages. */
	public String jobName;
	public int restoreStatus;
	public int replaceChoice = -1;
	public String replacedVmKey = "VMWARE_RESTORE_SKIP";
	public String skipLabel = replacedVmKey;
	public String vmStatusKey = "RS_RESTORE_VM";
	public String vmTitleKey = "RS_RESTORE_VM";
	/** The delta settings the merges of this run read. */
	public final DeltaOptions options = new DeltaOptions();
	/** Where the native file calls of this run report to. */
	public final UtilEvent winContext = new UtilEvent();
	
	public RestoreContext( BackupContext context,
			RestoreFileSet rset,
			String restoreName,
			String restoreRoot,
			boolean overwriteAll,
			EncryptKeyDialog encryptDialog,
			ConfirmDialog confirmDialog,
			VmwareLoginDialog vmwareLoginDialog,
			VmwareManualShutdownDialog vmwareManualShutdownDialog,
			EventDispatcher ui,
			boolean showAll )
	{
		super( 500L );

		this.context = context;
		this.backupSet	   = rset;
		progressMonitor = rset.getJobInfo();
		this.restoreRoot   = restoreRoot;
		this.overwriteAll = overwriteAll;
		this.restoreName = restoreName;
		this.fileSystem = context.getProgressHandler();
		this.storage	 = context.getNixUtil();
		this.settings	 = context.getAttributeComparator();
		String concurrencyManagerPrefix =
				"[RestoreOption]" + "[" + this.restoreName + "]";
		int threadLimit = maxThreads;
		try
		{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so either case leaves threadLimit at maxThreads.
			threadLimit =
			Integer.parseInt( com.ixdaria.obc.core.bset.file.cdp.CdpSettings.RESTORE_THREADS ); // maximum running threads   
		}
		catch ( NumberFormatException ex )
		{
			// ignore this since default is used
		}

		// Restore tasks of this run are submitted here, and RestoreFileTask scans its task list
		// for merge tasks.
		this.logger =
		new ConcurrencyManager( concurrencyManagerPrefix,
				threadLimit );
		
		listenerRegistry.addListener ( eventListener );
		this.ENCRYPT_DIALOG   = encryptDialog;
		this.CONFIRM_DIALOG   = confirmDialog;
		this.VMWARE_LOGIN_DIALOG = vmwareLoginDialog;
		this.VMWARE_MANUAL_SHUTDOWN_DIALOG = vmwareManualShutdownDialog;
		this.ui = ui;
		// Every slot but the current one starts at -1, so the speed average counts only slots that have been reached.
		for ( int i = 0; i < progressBuckets.length; i++ )
			progressBuckets[ i ] = -1;
		progressBuckets[ bucketIndex ] = 0;
		
		this.showAll = showAll;
	}

	/**
	 * Returns -1 without showing anything when no confirm dialog was given; being synchronized,
	 * concurrent tasks get their dialogs one after another.
	 */
	public synchronized int showConfirmDialog( int msgType,
			String title,
			String msg,
			String strYesBtn,
			String strNoBtn )
	{
		if ( CONFIRM_DIALOG == null )
			return -1;
		CONFIRM_DIALOG.show( msgType, title, msg, strYesBtn, strNoBtn );
		return CONFIRM_DIALOG.getResult();
	}

	/**
	 * b true adds and false subtracts. The third argument moves totalBytes and the fourth moves
	 * deltaBytes, whatever the parameter names say; RestoreFileTask calls it with false to take
	 * out a file it will not restore.
	 */
	public synchronized void updateCounts( boolean b,
			boolean isDir,
			long deltaBytes,
			long fileBytes )
	{
		if ( b )
		{
			if ( isDir )
				dirCount++;
			this.deltaBytes += fileBytes;
			this.totalBytes += deltaBytes;
		}
		else
		{
			if ( isDir )
				dirCount--;
			this.deltaBytes -= fileBytes;
			this.totalBytes -= deltaBytes;
		}

	}

	/**
	 * Same pattern for work done: the third argument moves doneBytes, the fourth moves
	 * doneDeltaBytes, and isDir moves fileCount.
	 */
	public synchronized void updateTotals( boolean b,
			boolean isDir,
			long deltaBytes,
			long fileBytes )
	{
		if ( b )
		{
			if ( isDir )
				fileCount++;
			doneDeltaBytes += fileBytes;
			doneBytes += deltaBytes;
		}
		else
		{
			if ( isDir )
				fileCount--;
			doneDeltaBytes -= fileBytes;
			doneBytes -= deltaBytes;
		}

	}

	/**
	 * The file bytes go both into the current ring slot, which feeds calcSpeed, and through
	 * updateTotals into doneBytes; deltaBytes goes into doneDeltaBytes.
	 */
	public synchronized void addProgress( long fileBytes,
			long deltaBytes )
	{
		progressBuckets[ bucketIndex ] += fileBytes;
		updateTotals( true, false, fileBytes, deltaBytes );
	}

	/**
	 * Pushes to ui in this order: percentage done, a TransferTotals whose bytesSent carries the
	 * estimated time and bytesReceived the remaining bytes, the speed, then a TransferStats whose
	 * bytesReceived carries fileCount and bytesSent doneBytes.
	 */
	protected synchronized void updateProgress()
	{
		// Advances the ring with wrap-around after slot 15. The new slot is cleared whenever it is
		// reached, so only a slot never reached stays at -1.
		bucketIndex ++;
		if ( bucketIndex == progressBuckets.length )
			bucketIndex = 0;
		if ( progressBuckets[ bucketIndex ] != 0 )
			progressBuckets[ bucketIndex ] = 0;

		// Integer percentage, 0 until a total is known; 250 done of 1000 gives 25.
		int totalProgress = ( totalBytes == 0 ) ? 0 : ( int ) ( ( doneBytes * 100 ) / totalBytes );
		long bytesRemaining = totalBytes - doneBytes;
		long speed = this.calcSpeed();
		// speed is a multiple of 16, so when it is not zero, speed>>3 is at least 2. For example,
		// a slot average of 1000 gives speed 16000, and 8000 bytes left gives 4000 / 2000 = 2.
		long timeRemaining = ( speed == 0 ) ? 0 : ( ( bytesRemaining >> 1 ) / ( speed >> 3 ) );
		
		TransferTotals totals = new TransferTotals();
		totals.bytesSent = timeRemaining;
		totals.bytesReceived = bytesRemaining;
		
		TransferStats stats = new TransferStats();
		stats.bytesReceived = fileCount;
		stats.bytesSent = doneBytes;

		ui.onDataReceived( new Integer( totalProgress ));
		
		ui.onDataSent( totals );
		ui.onFileCompleted( new Long( speed ) );
		ui.onFileStarted( stats );
	}

	/**
	 * Reports zero time and bytes left, 100 percent, and the rate over the whole elapsed run
	 * instead of the ring average.
	 */
	protected void reportInitialProgress()
	{
		TransferTotals totals = new TransferTotals();
		totals.bytesSent = 0;
		totals.bytesReceived = 0;
		ui.onDataSent( totals );
		ui.onDataReceived( new Integer(100) );

		long speed = this.calcElapsedRate();
		ui.onFileCompleted( new Long( speed ) );
	}

	/**
	 * Averages every reached slot, including the slot just cleared, then multiplies by 16 through
	 * the two shifts. For example, slots 300, 500 and a fresh 0 give 800 / 3 = 266, then 532, then
	 * 4256.
	 */
	private long calcSpeed()
	{
		int cur = 0;
		int count = 0;
		for ( int i = 0; i < progressBuckets.length; i++ )
		{
			if ( progressBuckets [ i ] >= 0 )
			{
				count ++;
				cur += progressBuckets[ i ];
			}
		}
	
		int whole = ( count == 0 ) ? 0 : ( ( cur / count ) << 1 );
		return whole << 3;
	}

	/**
	 * Bytes done per second since startTime, times 8: 5000 bytes in 2000 ms give 2500, then 20000.
	 * It gives 0 within the first millisecond.
	 */
	private long calcElapsedRate()
	{
		long ellapsed = System.currentTimeMillis() - startTime;
		long units = ellapsed == 0 ? 0 : ( ( 1000 * doneBytes ) / ellapsed );
		return units << 3;
	}

	protected void finalize()
			throws Throwable
	{
		super.finalize();
		listenerRegistry.removeListener ( eventListener );
	}

	/**
	 * The dialog opens only while keyStatus is neither 0 nor 3, and only when no key is stored yet
	 * or ex equals the stored key, so a caller reporting an older key than the one just entered
	 * does not prompt again. Status and key are both replaced from the dialog.
	 */
	public synchronized void promptEncryptKey( String msg,
			String keyId,
			String ex )
	{
		if ( 0 != keyStatus && 3 != keyStatus )
		{
			if ( ( encryptKey == null ) || ( ex.equals( encryptKey ) ) )
			{
				ENCRYPT_DIALOG.show( msg, keyId );
				keyStatus = ENCRYPT_DIALOG.getStatus();
				encryptKey = ENCRYPT_DIALOG.getKey();
			}
		}
	}

	public synchronized String getEncryptKey()
	{
		return encryptKey;
	}

	public synchronized int getKeyStatus()
	{
		return keyStatus;
	}
	
	/**
	 * Only when rsetFileDebug is set can the RESTORE_SHOWALL system property turn showAll on, and
	 * only when it is exactly "true" after trimming; the property never turns it off.
	 */
	public synchronized boolean isShowAll()
	{
			boolean internalShowAll = showAll;
			if ( RestoreConstants.rsetFileDebug )
				{
					String property = System.getProperty( "RESTORE_SHOWALL" );
					if ( property != null )
			{
						property = property.trim();
						if ( !( property.equals( "" ) ) )
				{internalShowAll =internalShowAll | property.equals( "true" );}							
					}
				}
			
			return internalShowAll;
	}

}
