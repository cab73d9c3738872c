/*
 * Uploads the prepared block files of one backup set to a backup server on its own thread. run
 * attaches a StopStatusListener to this object's BackupSetEvent for the duration of runSteps.
 * runSteps then adds the backup set, downloads the remote file list, purges, and uploads each
 * block through sendBlock, always logging EndBackup with the current stopResult at the end. The
 * quotaExceeded flag is shared state: once set by a quota reply, later sendBlock calls and the
 * download loop stop trying.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.TimestampUtil;
import com.ixdaria.backup.LocaleUtil;
import com.ixdaria.obc.core.bset.rpc.BackupBlock;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.NewFile;
import com.ixdaria.obc.core.bset.rpc.RemoteFileListRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventListener;

/**
 * Uploads the block files of a backup set to the server
 */
public class BackupSetUploader implements Runnable
{
	/**
	 * One comparator instance shared by all uploaders: directories sort first, then ".dat" files
	 * ascending by the number before ".dat".
	 */
	private static final Comparator blockOrder = new BlockFileComparator();
	
	/**
	 * Built with this uploader so the listener can reach it, for example through setStopResult.
	 */
	private EventListener eventListener = new StopStatusListener(this);
	
	private LocaleUtil messages = com.ixdaria.obc.core.BackupContext.getResources();
	
	/**
	 * Set only by a quota reply in sendBlock; after that, sendBlock returns without sending.
	 */
	private boolean quotaExceeded = false;
	
	private BackupSetEvent event = null;
	
	private String host;
	private String token;
	private String backupSetName;
	private String fileSetName;
	private String backupSetId;
	private String serverUrl;
	
	/**
	 * Sleep timer, used for consecutive failure
	 */
	private Sleeper sleeper = new Sleeper();
	
	/**
	 * Reported to the server by logEndBackup; stays at this value unless setStopResult replaces it
	 * first.
	 */
	private String stopResult = "BS_STOP_SUCCESS";
	
	private String logPrefix;
	
	private File backupDir;
	
	/**
	 * Kept apart from sleeper and used only for the waits between remote file list retries.
	 */
	private Sleeper sleeperForRetry = new Sleeper();
	
	/**
	 * Supplies the sequence number sent with the file list request, each block and EndBackup.
	 */
	private BackupDestination sequence;
	
	// Set once the upload has completed
	private boolean finished = false;
	
	private com.ixdaria.obc.core.BackupContext context;

	public BackupSetUploader( String serverUrl, String fileSetName, String backupSetName, String backupSetId, String host, String token, File backupDir, com.ixdaria.obc.core.BackupContext context )
	{
		this.event = new BackupSetEvent();
		this.sequence = new BackupDestination();
		this.backupSetName = backupSetName;
		this.host = host;
		this.token = token;
		this.backupSetId = backupSetId;
		this.serverUrl = serverUrl;
		this.fileSetName = fileSetName;
		this.backupDir = backupDir;
		// Provisional prefix, e.g. host "h1" and set "set1" give "[h1.set1] "; run rebuilds it
		// once the worker thread is known.
		this.logPrefix = "[" + host + "." + backupSetName + "] ";		
		
		this.context = context;		 
	}

	public void run()
	{
		// The constructor runs on the creating thread, so the thread name can only be added here.
		this.logPrefix = Thread.currentThread().getName() + "[" + host + "." + backupSetName + "] "; //in thread, we can get the thread name
		// The listener is attached only while run is active and is removed in the finally block
		// even if runSteps throws.
		event.addListener(eventListener);

		try
		{
			runSteps();
		}
		catch( Exception e )
		{
			event.fireLogErrorEvent( e.getMessage() );
		}
		finally
		{
			event.removeListener(eventListener);
		}
	}

	/**
	 * The four steps share one try block, so an exception in any step skips the remaining steps.
	 */
	private void runSteps()
	{
		try
		{
			// Add backup set
			addBackupSet();
			
			// Query remote files
			downloadRemoteFiles();
			
			// Purge backup set
			purgeBackupSet();
			
			// Upload blockfiles
			uploadBlocks();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Always runs, so the server gets EndBackup and the completion line even after a
			// failed step.
			logEndBackup();
			
			event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Upload BackupSet " + backupSetName + " Completed" );
			finished = true;
		}
	}

	/**
	 * Upload all block files in the "block" folder of the backup directory
	 */
	private void uploadBlocks()
	{
		File blockDir = new File( backupDir, "block" );
		// listFiles returns null if the block folder is missing or cannot be read, which leads to
		// the "No Files" branch.
		File[] blocks = blockDir.listFiles();
		File blockFile;
		
		if (blocks != null)
		{
			// Sort block files
			Arrays.sort(blocks, blockOrder);
			
			// A failure on one block is caught inside the loop, so the remaining blocks are still
			// tried.
			for (int i = 0; blocks != null && i < blocks.length; i++)
			{
				try
				{
					blockFile = blocks[i];
					
					// Subdirectories sort first and are skipped here, so only plain files are
					// uploaded.
					if( !blockFile.isDirectory() )
					{
						String logLine = TimestampUtil.getTimestamp() + logPrefix + " Uploading BackupBlock :" + blockFile.getName();
						System.out.println( logLine );
						
						// A 32 KB buffer sits over the file while BackupBlock.parse reads it; the
						// finally block closes it even if parsing or sending fails.
						InputStream bIn = new BufferedInputStream( new FileInputStream( blockFile ), 32 * 1024 );
						
						try
						{
							// Reflection use here
							Class[] argumentType = new Class[]{ String.class, 
																								  String.class,
																								  String.class,
																								  String.class, int.class,
																																	 context.getClass() };
							Object[] arguments = new Object[]{ backupSetName, fileSetName, host, backupSetId, new Integer( sequence.getSequence() ),
																								 context };
					
							// getConstructor needs a public constructor on NewFile's runtime class
							// whose parameters are exactly four Strings, an int and context's
							// runtime class. newInstance unboxes the Integer to that int.
							BackupBlock backupBlock = ((BackupBlock)new NewFile( "", "", "", "", 0, context ).getClass().getConstructor( argumentType ).newInstance( arguments ) );
							// The block is parsed from the file first, then given the connection
							// details before it is sent.
							backupBlock.parse( bIn );
						
							backupBlock.set( host, token, backupSetName, backupSetId );
							
							sendBlock( backupBlock );
							
							backupBlock.clear();
						}
						finally
						{
							bIn.close();
						}
					}
				}
				catch( Exception e )
				{
					event.fireLogErrorEvent( e.getMessage() );		
					e.printStackTrace();
				}
			}
		}
		else
			System.out.println( TimestampUtil.getTimestamp() + logPrefix + " No Files in " + backupDir.getAbsolutePath() );

	}

	/**
	 * @param backupBlock - block file in which it is about to upload
	 */
	private void sendBlock( BackupBlock backupBlock )
	{
		InputStream cIn;
		BufferedReader bIn = null;
		String reply;

		// 1000 * 60 * 60 * 6 = 21,600,000 ms, so the RETRY loop gives up six hours after the first
		// attempt.
		long expiredTime = 1000 * 60 * 60 * 6;
		long endTime = System.currentTimeMillis() + expiredTime;
		long noCacheRetryInterval = 1000 * 60 * 5;
		long sleepInterval = 5000;

		// Once quotaExceeded is set, the loop body is skipped entirely, so no later block is sent.
		while( !quotaExceeded && System.currentTimeMillis() < endTime )
		{				
			try
			{				
				// Send new file
				cIn = new RetryingSender( backupBlock ).openStream();
				
				// No stream from RetryingSender ends the attempt for this block without a log
				// line.
				if ( cIn == null )
				{
					break;
				}

				try
				{
					bIn = new BufferedReader( new InputStreamReader( cIn ) );
					reply = bIn.readLine();

					if( "<Reply><OK/></Reply>".equals( reply ) )
					{
						break;
					}
					else if( "<Reply><QUOTA_EXCEEDED/></Reply>".equals( reply ) )
					{
						quotaExceeded = true;
						
						String logLine = messages.getMessage( "BS_QUOTA_EXCEEDED" );
						
						event.fireLogErrorEvent( TimestampUtil.getTimestamp() + logPrefix + logLine );
						event.fireInterruptedByQuotaEvent( "<Reply><QUOTA_EXCEEDED/></Reply>" );
						event.fireQuotaExceededEvent( "<Reply><QUOTA_EXCEEDED/></Reply>" );
						
						break;
					}
					else if( "<Reply><RETRY/></Reply>".equals( reply ) )
					{
						String logLine = TimestampUtil.getTimestamp() + logPrefix + "[ServerReplyRetry]" + messages.getMessage( "BS_RETRY_SENDING_BLOCK", new Long( sleepInterval / 1000 ) );
						event.fireLogInfoEvent( logLine );
						
						// A RETRY reply waits 5 seconds and loops; the finally block still closes
						// both streams before the next pass.
						sleeper.awaitSignal( sleepInterval );
						
						continue;
					}
					else
					{
						// Any other reply is logged only if an error reason can be parsed from it,
						// and the block is not resent.
						String errmsg = Reply.parseErrorReason( reply );
						if( !"".equals( errmsg ) )
						{
							event.fireLogErrorEvent( TimestampUtil.getTimestamp() + logPrefix + errmsg );
						}
					}
				}
				finally
				{
					cIn.close();
					if ( bIn != null ) bIn.close();
				}

				// Reached after any reply other than RETRY, so each of those replies ends the loop
				// after one attempt.
				break;
			}
			catch( Exception e )
			{
				String logLine = TimestampUtil.getTimestamp() + logPrefix + "[UploadBackupBlockCmd.sendRequest][UnknownException] Skip uploading current block. Error='" + e.getMessage() + "'";  
				event.fireLogErrorEvent( logLine );
				
				// An exception skips this block only; uploadBlocks moves on to the next file.
				break;
			}
		} // End of while
	}
	
	/**
	 * Log End Backup to backup server
	 */
	private void logEndBackup()
	{
		event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Logging EndBackup '" + backupSetName + "' ..." );
		
		boolean logged = false;
		// At most 10 attempts; a true result from EndBackup.log ends them early.
		for( int tryout = 0; tryout < 10; tryout++ )
		{
			if( new EndBackup( host, token, backupSetName, backupSetId, sequence.getSequence(), stopResult, context ).log( event ) )
			{
				logged = true;
				break;
			}

			// The 5-minute wait also follows the tenth failure, so full failure takes about 50
			// minutes.
			sleeper.awaitSignal( 300000 );		
		}

		if( logged )
			event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Logged EndBackup '" + backupSetName + "'." );
		else
			event.fireLogErrorEvent( TimestampUtil.getTimestamp() + logPrefix + " Failed to log EndBackup '" + backupSetName + "'." );
	}
	
	/**
	 * Add backup set
	 */
	private void addBackupSet()
	{
		// There is no attempt limit: the loop repeats every 5 minutes until the request succeeds,
		// and the counter is never read.
		for ( int i = 0; ; i++ )
		{
			event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Adding BackupSet '" + backupSetName + "' ..." );
			
			try
			{
				AddBackupSetRequest add = new AddBackupSetRequest( host, token, backupSetName, serverUrl, fileSetName, context );

				add.execute( event );					
				
				event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Added BackupSet '" + backupSetName + "'." );
				
				break;
			}
			catch( Throwable e )
			{
				String errMsg = TimestampUtil.getTimestamp() + logPrefix + " [BackupSetCmd.addBackupSet]: Error adding backup set. Exception = '" + e.getMessage() + "'. Will retry in " + new Long( 5 ) + " mins";
				event.fireLogInfoEvent( errMsg );
				event.fireLogErrorEvent( e );
			}
			
			sleeper.awaitSignal( 300000 );
		}
	}	
	
	/**
	 * Purge backup set
	 */
	private void purgeBackupSet()
	{
		for ( int i = 0; ; i++ )
		{
			event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Purging BackupSet '" + backupSetName + "' ..." );
			
			try
			{
				PurgeRequest purge = new PurgeRequest( host, token, backupSetName, serverUrl, fileSetName, context );

				purge.sendPurge( event );
				
				event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + " Purged BackupSet '" + backupSetName + "'." );
				
				break;
			}
			catch( Throwable e )
			{
				String errMsg = TimestampUtil.getTimestamp() + logPrefix + " [BackupSetCmd.purgeBackupSet]: Error purging backup set. Exception = '" + e.getMessage() + "'. Will retry in " + new Long( 30 ) + " mins";
				event.fireLogInfoEvent( errMsg );
				event.fireLogErrorEvent( e );
			}
			
			// 30 * 60 * 1000 = 1,800,000 ms, matching the 30 minutes named in the log line.
			sleeper.awaitSignal( 30 * 60 * 1000 );
		}
	}
	
	/**
	 * Download the remote file list, retrying for up to 6 hours
	 */
	private void downloadRemoteFiles()
	{		
		// After a quota reply the list is not requested at all.
		if( quotaExceeded )
		{
			return; // Get out from the download operation
		}		
		
		event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ) );
			
		long interval = 1000 * 60 * 5;   /* one interval = 5 mins */
		long maxInterval = 1000 * 60 * 60 * 6;
		long finishTime = System.currentTimeMillis() + maxInterval;
			
		// Tries until success, quota or the six-hour window ends; each failure waits 5 minutes on
		// sleeperForRetry.
		while( ( System.currentTimeMillis() < finishTime ) && !quotaExceeded )
		{
			try
			{				
				// Only the request's success matters here; the returned stream is closed at once.
				RemoteFileListRequest.download( host, token, backupSetName, sequence.getSequence(), context ).close();

				event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage( "BS_START_DOWNLOAD_REMOTE_FILES" ), messages.getMessage( "BS_COMPLETE" ) ) );
					
				return;
			}
			catch ( Exception e )
			{
				if( !quotaExceeded ) //Quota exceeded will have no cache, and no need to show this message
				{		
					event.fireLogInfoEvent( TimestampUtil.getTimestamp() + logPrefix + e.getMessage() );
					sleeperForRetry.awaitSignal( interval );
				}
			}
		}
		
		if( !quotaExceeded )
		{
			// Reached only when six hours pass without success; the step then ends and runSteps
			// goes on to purge.
			event.fireInterruptedBySystemEvent( TimestampUtil.getTimestamp() + logPrefix + messages.getMessage( "GET_REMOTE_LIST_ERROR" ) );			
		}
	}

	protected String getStopResult()
	{
		return stopResult;
	}

	protected String setStopResult(String stopResult)
	{
		// Returns the new value so callers can set and read it in one call.
		this.stopResult = stopResult;
		
		return stopResult;
	}

}
