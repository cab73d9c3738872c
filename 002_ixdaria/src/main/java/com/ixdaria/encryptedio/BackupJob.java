package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupIpcThread;
import com.ixdaria.backup.ShadowCopyIpcThread;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackupJob extends BackupCommandBase
{
	private static final boolean debugFlag = ObcConfig.DEBUG;
	private static boolean chmodRequired = !ObcConfig.FORCE_CHMOD && !ObcConfig.IS_WINDOWS && !ObcConfig.SKIP_CHMOD;	
	private BackupSet backupSet;
	private BackupDestination sequence;
	private String sessionId;
	private BackupIpcThread ipcThread = null;
	private ShadowCopyIpcThread shadowWatcher = null;
	private EventListener eventListener = new BackupEventListener(this);
	private ShadowCopy shadowCopy;
	private boolean shadowCopyEnabled;
	private boolean shadowCopyLicensed;
	private static final boolean verbose = ObcConfig.VERBOSE;
	private boolean cancelled = false;	
	private com.ixdaria.afc.util.Sleeper sleeper = new com.ixdaria.afc.util.Sleeper();
	private boolean allVolumes;
	
	protected int exitCode = 0;
	protected long startTime;
	private BackupSetStop backupTask = null;
	protected BackupSetChangeFile fileBackup;
	protected Thread worker;
	private File workDir;
	
	public BackupJob( com.ixdaria.obc.core.ObcContext context, String backupSetName, File workDir )
	{
		this( context, backupSetName, workDir, false );
	}
	
	/**
	 * Construct the BackupJob Class
	 */
	public BackupJob( com.ixdaria.obc.core.ObcContext context, String backupSetName, File workDir, boolean allVolumes )
	{
		super( context );

		backupSet = context.getSettings().getBackupSet( backupSetName );

		// Get backup sequence
		sequence = new BackupDestination();		

		event.addListener( eventListener );
		shadowCopyEnabled = ObcConfig.SHADOW_COPY_SUPPORTED && context.getSettings().getBackupSet( backupSetName ).isShadowCopyEnabled();
		shadowCopyLicensed = context.getSettings().isShadowCopyLicensed();
		this.allVolumes = allVolumes;
		
		// Start time for the complete backup job (task and file upload)
		startTime = backupSet.getStartTime();
		
		// Create the session id
		sessionId = getTimestamp();
		
		this.workDir = workDir; // Set the backup workDir
		
		createBackupTask();

		// Instantiate IPC thread
		ipcThread = new BackupIpcThread( "[Thread][BackupIpcThread]", backupSet.getIpcFile(), "", event );
		
		// Instantiate IPC thread that watches the shadow copy state
		shadowWatcher = new ShadowCopyIpcThread( context, event );		
	}

	public void run()
	{
		try
		{
			doBackup();
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
	}

	private void doBackup() throws IOException, InterruptedException
	{
		shadowCopy = new ShadowCopy( event );

		// Enable the backup privilege on Windows
		if ( ObcConfig.IS_WINDOWS && !ObcConfig.SKIP_BACKUP_PRIVILEGE )
		{
			enableBackupPrivilege3( backupSet );
		}
		
		// Switch to lowest priority
		Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
		
		// Display version info
		String programName = ObcConfig.PRODUCT_NAME + " ("+ObcConfig.getVersion()+")";		
		String message = resource.getMessage(com.ixdaria.obc.core.ObcContext.getProduct().getVersionKey() , programName, "6.9.0.0");
		System.out.println( message );
				
		try
		{
			// Stop if another backup of this set is still running
			if ( deleteTempFile( ipcThread, new RunningBackupInfo() ) )
			{
				System.out.println("BS_STILL_RUNNING");				
				return;
			}

			// Start BackupIpcThread by default
			ipcThread.start();
			
			// Call obs to have a backupset started
			notifyStart();	
			
			setPermissions( backupSet.getTempPath() );

			try
			{
				if ( shadowCopyEnabled )
				{
					if ( !shadowCopyLicensed )
					{
						System.out.println( resource.getMessage( "SC_PAID_TO_ENABLE" ) );
					}
					else if ( ShadowCopy.libraryLoaded )
					{
						Collection filesAndFolders = backupSet.getLocalPaths(ObcConfig.IS_WINDOWS);
						
						if ( filesAndFolders.size() != 0 )
						{
							// filter for volume letter from the backup source selections
							ArrayList volume = filterVolumes( filesAndFolders );

							if ( volume.size() != 0 )
							{
								long wait = System.currentTimeMillis();

								// Wait while another snapshot set is in progress; on timeout run a normal backup
								boolean force = false;
								while ( true )
								{
									if ( cancelled ) return;	
									
									// ShadowCopy - Wait for 10 minutes. If timeout, enable normal backup
									if ( System.currentTimeMillis() - wait > 10 * 60 * 1000 )
									{
										force = true;
										break;
									}
									
									if ( shadowWatcher.isSnapshotInProgress() )
									{
										// Log waiting info
										System.out.println( resource.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS") );
										System.out.println( resource.getMessage("SC_WAITING") );
										sleeper.awaitSignal( 60000 );	
									}
									else
									{
										break;
									}
								}
								
								if ( !force )
								{
									shadowWatcher.start();

									// Start shadow copy for the volumes
									shadowCopy.getVolumeShadowName( volume, allVolumes );
								}
								else
								{
									// Normal backup
									event.fireLogInfoEvent( resource.getMessage( "SC_NORMAL_RUN" ) );
								}

							}// end of volume size
						} // end of files and folders size									
					} // end of shadow copy supported condition
				} // end of shadowCopyEnabled
				
				try
				{
					// Start back up task
					worker = new Thread( backupTask );
					worker.start();

					setPermissions( backupSet.getDataPath() );

					// Collect and verify the source directories.
					ArrayList sources = collectPaths( backupSet );
							
					ShadowCopyFileSource source = new ShadowCopyFileSource( shadowCopy, resource, backupSet, event, false );

					createFileBackup( backupSet.isDeltaEnabled() );
					new ShallUploadSyncer( fileBackup, source, event ).start( backupSet, sources );	
					
					// Notify upload all files
					fileBackup.finishUpload();
					
					// Wait for the backup task to stop
					worker.join();
				}
				finally
				{
					if ( backupTask != null ) 
					{
						backupTask.finish(); 
					}
				}	
			}
			finally
			{
				cleanUp( backupSet.getCleanUpTarget() );
				
				// Stop shadow copy ipc thread
				shadowWatcher.shutdown();				
				
				// Stop backup ipc thread
				ipcThread.shutdown();
			}			
		}
		finally
		{			
			// Recursively change the permission of the whole folder
			setPermissions( backupSet.getIpcFile().getParentFile().getAbsolutePath() );

			// Mark the backup finished if a snapshot was created
			if ( shadowCopy.IsSnapShotCreated() )
			{
				shadowCopy.SetBackupfinish( true );
			}
		}
	}
	
	
	
/**
 * Filter for volume letter from the backup source parameter selections
 * @param filesAndFolders 
 * @return the volumes as the first two characters of each matching drive root
 */
public ArrayList filterVolumes( Collection filesAndFolders )
{
	// Return the ArrayList consist of volume only
	ArrayList al_returnVolumes = new ArrayList();
	Map map = new HashMap();

	// Get all the local file system drive letters
	String[] drives = com.ixdaria.afc.util.DriveUtil.listDrives();
	
	Iterator iterator = filesAndFolders.iterator();

	while ( iterator.hasNext() )
	{
		String localPath = (String) iterator.next();	
		
		for ( int i = 0; i < drives.length; i++ )
		{
			String validDrive = com.ixdaria.afc.util.DriveUtil.getRootPath( drives[i] );
			
			// Check whethere the file under the valid drive
			if ( localPath.startsWith( validDrive ) ||
					 validDrive.startsWith( localPath ) )
			{
				map.put( validDrive, "" );
				break;
			}
		}

	}
	
	for ( Iterator it = map.entrySet().iterator(); it.hasNext(); )
	{
		Map.Entry e = (Map.Entry) it.next();
		String path = (String) e.getKey();
		
		// Only drives of type 3 are kept, the others are logged
		if ( com.ixdaria.afc.util.DriveUtil.getDriveType(path) == 3 )
		{
			al_returnVolumes.add( path.substring( 0, 2 ) );
		}
		else
		{
			event.fireLogWarnEvent( resource.getMessage( "SC_VOL_ERROR", path ) );
		}
	}
	
	return al_returnVolumes;
}

	/**
	 * Set the permission of the file or the recursive contents of the directory
	 * @param pathname		the path to change the permission
	 * @throws InterruptedException	
	 * @throws IOException	
	 */
	public void setPermissions( String pathname ) throws IOException, InterruptedException
	{
		if ( chmodRequired || ObcConfig.FORCE_CHMOD )
		{
			String cmds[] = new String[]{ "/bin/chmod", "-R", "777", pathname };

			// Run the Chmod method
			Process process = Runtime.getRuntime().exec( cmds );
			try
			{
				process.waitFor();
			}
			finally
			{
				process.getOutputStream().close();
				process.getInputStream().close();
				process.getErrorStream().close();
			}
		}
	}

	public String getBackupSetName()
	{
		return backupSet.getName();
	}

	/**
	 * Send Start Backup notification to the server
	 */
	private void notifyStart()
	{
		if( cancelled )
			return;
			
		try
		{
			LoginInfo login = context.getLogin();

			// Send XML to OBS
			InputStream in = new com.ixdaria.obc.core.bset.rpc.StartBackup( login.getUserName(), login.getPassword(), backupSet.getName(),
					sessionId, sequence.getSequence(), context).send();

			BufferedReader reader = new BufferedReader( new InputStreamReader( in ) );
			String reply;
			try
			{
				reply = reader.readLine();
			}
			finally
			{
				reader.close();
			}

			if ( !"<Reply><OK/></Reply>".equals( reply ) )
			{
				throw new Exception( reply );
			}
			return;
		}
		catch ( Exception e )
		{
			// Set event type to System Error
			String message = resource.getMessage( "BS_LOG_START_ERROR", e.getMessage() );
			event.fireInterruptedBySystemEvent( message );
			return;
		}
	}
	
	/**
	 * Create BackupSetStop
	 */
	protected void createBackupTask()
	{
		backupTask = new BackupSetStop( "", "", backupSet, sessionId, null, sequence, "", "", workDir, event, context);
	}
	
	/**
	 * Create the backup file backupper instance
	 */
	protected void createFileBackup( boolean delta )
	{
		fileBackup = new BackupSetChangeFile( context, backupSet, null, event, delta, backupTask);
	}

	/**
	 * Indicate the file and directory for backup
	 * Exclude the filter set
	 * @param backupSet		the backup set
	 * @return the arrayList of paths to be backup
	 */
	private ArrayList collectPaths( BackupSet backupSet )
	{
		// Buffer add-all
		ArrayList result = new ArrayList( 128 );

		ArrayList paths_p = backupSet.getSourcePaths();
		
		// Source paths
		for ( int i = 0; i < paths_p.size(); i++ )
		{
			String path = (String) paths_p.get( i );
			// UNC roots and their direct children are skipped
			if ( path.startsWith("\\\\"))
			{
				if ("\\\\".equals(path))
				{
					 event.fireLogWarnEvent( resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path) );
					 
					 continue;
				}
				else if (new File(path).getParent().equals("\\\\"))
				{
						event.fireLogWarnEvent( resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path) );							
						continue;
				}
			}
			File p_f = new File( path );
			
			if ( !com.ixdaria.afc.util.FileOps.exists( p_f ) )
			{
				// Warn and continue with the next path
				event.fireLogWarnEvent( resource.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path) );
			}
			else
			{
				if ( com.ixdaria.afc.util.FileOps.shouldUseAbsolutePath( p_f ) )
				{
					path = p_f.getAbsolutePath();
				}
				
				if( ObcConfig.IS_WINDOWS )
				{
					try
					{
						path = new File( path ).getCanonicalPath();
					}
					catch ( IOException e1 )
					{
						System.out.println( e1.getMessage() );
					}
				}

				result.add( path );
			}
		} // end of for

		ArrayList filters_p = backupSet.getFilters();
		for ( int i = 0; i < filters_p.size(); i++ )
		{
			String ffpath = ( ( FileFilter) filters_p.get(i) ).getPath();
			if ( new File(ffpath).getParentFile() != null && ffpath.endsWith(File.separator)) // It is for unix root path that getParentFile() == null
			{
				ffpath = ffpath.substring(0, ffpath.length() - 1);
			}
			// Roots and their direct children are skipped
			if (ffpath.startsWith("\\\\") || ffpath.startsWith("/"))
			{
					if ("\\\\".equals(ffpath) || "/".equals(ffpath))
					{
				      event.fireLogWarnEvent( resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", ffpath) );
								
				      continue;
					}
					else if (new File(ffpath).getParent().equals("\\\\") || new File(ffpath).getParent().equals("/"))
					{
								event.fireLogWarnEvent( resource.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST",ffpath) );
											
								continue;
					}
			}
			File p_ff = new File( ffpath );
			if ( ObcConfig.IS_WINDOWS )
			{
				try
				{
					ffpath = p_ff.getCanonicalPath();
				}
				catch ( Exception e1 )
				{
					ffpath = p_ff.getAbsolutePath();
				}
			}
			
			if ( !com.ixdaria.afc.util.FileOps.exists( new File( ffpath ) ) )
			{
				event.fireLogWarnEvent( resource.getMessage( "BS_FILTER_PATH_DOES_NOT_EXIST", ffpath ) );
			}
			else
			{
				result.add(ffpath);
			}

		}
		
		backupSet.adjustPaths( result, ObcConfig.IS_WINDOWS );

		return result;
	}

	// Accessors used by BackupEventListener

	com.ixdaria.afc.util.Sleeper getSleeper()
	{
		return sleeper;
	}

	void setCancelled( boolean cancelled )
	{
		this.cancelled = cancelled;
	}

	ObcRes getResource()
	{
		return resource;
	}

	ShadowCopy getShadowCopy()
	{
		return shadowCopy;
	}

}
