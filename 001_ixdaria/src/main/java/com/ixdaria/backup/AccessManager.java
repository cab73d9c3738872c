package com.ixdaria.backup;

import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.event.ProgressListener;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.text.MessageFormat;

/**
 * Provides and releases the BackupFileSystem instances of user homes.
 * One ResourceMonitor thread is run per parent directory of a user home,
 * all within a shared ThreadGroup.
 */
public class AccessManager
{
	private static final String debugProperty = System.getProperty( "com.ixdaria.afc.bfs.AccessManager.debug" );
	private static final boolean debugEnabled = "true".equalsIgnoreCase( debugProperty );
	 


	private final ThreadGroup monitorGroup;
	/**
	 * monitorCache is also the lock for every lookup, creation and removal of monitors.
	 */
	private final MonitorMap monitorCache;
	private volatile boolean stopped;
	private final BackupContext context;
	private final boolean sharedMode;
	 

	/**
	 * Constructs an instance of this class.
	 */
	public AccessManager( BackupContext context, boolean sharedMode )
	{
		this.monitorGroup = new ThreadGroup( "[AccessManager.ThreadGroup@" + Integer.toHexString( hashCode() ) + "]" );
		this.monitorCache = new SizedCache( 16 );
		this.stopped      = false;
		this.context      = context;
		this.sharedMode   = sharedMode;
		
		// Thread.setPriority is capped at the group's maximum, so the group maximum is raised here
		// before monitor threads ask for MAX_PRIORITY.
		this.monitorGroup.setMaxPriority( Thread.MAX_PRIORITY );
	}
	 

	/**
	 * Creates a BackupFileSystem instance for a specified user home.
	 */
	protected BackupFileSystem createBackupFileSystem( String userHome, String backupSetID, 
		String backupSetName, String accessMode, EventListener listener ) 
		throws AccessException, BackupException
	{
		return new BackupFileSystem( userHome, backupSetID, backupSetName, sharedMode, context, accessMode, listener );
	}
	 

	/**
	 * Obtains the BackupFileSystem instance for a specified user home.
	 * Calling to this method results a new ResourceMonitor instance created 
	 * if the BackupFileSystem instance is the first one related to the user home.
	 */
	public BackupFileSystem getBackupFileSystem( String sUserHome, String sBackupSetID, 
		 String sBackupSetName, String sAccessMode, EventListener listener ) 
		throws AccessException, AccessDeniedException
	{
		// Plain access uses no backup job, no exclusivity and no progress listener.
		return acquireBackupFileSystem( sUserHome, sBackupSetID,
			sBackupSetName, sAccessMode, listener, null, false, null );
	}
	 

	/**
	 * Obtains the BackupFileSystem instance for a specified user home.
	 * Calling to this method results a new ResourceMonitor instance created 
	 * if the BackupFileSystem instance is the first one related to the user home.
	 */
	public BackupFileSystem acquireBackupFileSystem( String sUserHome, String sBackupSetID, 
		String sBackupSetName, String sAccessMode, EventListener listener, String sBackupJob, boolean bExclusive, ProgressListener progressListener ) 
		throws AccessException, AccessDeniedException
	{
		// This check is outside the lock, so a stop racing with this call is caught only by the
		// release side.
		if( stopped )
			throw new AccessStoppedException( "AccessManager has been stopped already" );

		// With debug on, listener must not be null.
		if( debugEnabled )
		{
			String sMessage =			
"[AccessManager.getBFS] sUserHome={0} sBackupSetID={1} sBackupSetName={2} sAccessMode={3} sBackupJob={4} bExclusive={5}";
			listener.fireDebugEvent( MessageFormat.format( sMessage, new Object[]{
				sUserHome, sBackupSetID, sBackupSetName, sAccessMode, sBackupJob, new Boolean( bExclusive ) } ) );
		}
		
		BackupFileSystem bs;
		// monitors are keyed by the parent directory of the user home
		String sRespMonitorFile = ( new File( sUserHome ) ).getParentFile().getAbsolutePath();
		// Lookup, creation, registration and acquire share one lock. Two callers under the same
		// parent cannot start two monitors, and a release cannot cancel the monitor between lookup
		// and acquire.
		synchronized( monitorCache )
		{
			if( DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( sBackupSetID ) )
				listener.fireSystemInfoEvent( "[AccessManager.getBFS] Start synchronized block" );
		
			ResourceMonitor monitor = ( ResourceMonitor )monitorCache.get( sRespMonitorFile );
			if( monitor == null )
			{
				if( DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( sBackupSetID ) )
				 	listener.fireSystemInfoEvent( "[AccessManager.getBFS] Resource monitor does not exist." );
	
				if (progressListener != null)
					monitor = new ResourceMonitor( this, sRespMonitorFile, listener, progressListener );
				else
					monitor = new ResourceMonitor( this, sRespMonitorFile, listener, null );
				// The monitor is cached before its thread starts, so a concurrent caller waiting
				// on the lock always finds it.
				monitorCache.put( sRespMonitorFile, monitor );
				String sThreadName = "[ResourceMonitor@" + Integer.toHexString( monitor.hashCode() ) + "(" + sRespMonitorFile + ")]";
				Thread t = new Thread( monitorGroup, monitor, sThreadName );
				t.setPriority( Thread.MAX_PRIORITY );
				t.start();
			
				if( debugEnabled )
				{
					String sMessage = "[AccessManager.getBFS] Starting thread, {0}";
					listener.fireDebugEvent( MessageFormat.format( sMessage, new Object[]{ sThreadName } ) );
				}
			}
			else
			{
				if( DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( sBackupSetID ) )
					listener.fireSystemInfoEvent( "[AccessManager.getBFS] Resource monitor already exists. " + monitor );
			}
			boolean bAcquired = false;
			try
			{
				bs = monitor.acquire( PathUtil.normalizePath( sUserHome ), sBackupSetID, sBackupSetName, 
					sAccessMode, sBackupJob, bExclusive );
				bAcquired = true;
			}
			finally
			{
				// A monitor left without references by a failed acquire is cancelled and dropped.
				if( !bAcquired && monitor.getReferenceCount() == 0 )
				{
					monitor.cancel();
					monitorCache.remove( sRespMonitorFile );
				}
			}
				
			if( DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( sBackupSetID ) )
				listener.fireSystemInfoEvent( "[AccessManager.getBFS] End synchronized block" );
		}
		return bs;
	}
	 

	/**
	 * Releases the BackupFileSystem instance.
	 * Calling to this method results the ResourceMonitor instance to be cancelled 
	 * if the instance is the last one related to a user home.
	 */
	public void releaseBackupFileSystem( BackupFileSystem bs ) 
		throws AccessException, AccessDeniedException
	{	
		// Release with no job, non-exclusive and without immediate unlock.
		releaseBackupFileSystemForJob( bs, null, false );
	}
	 

	/**
	 * Releases the BackupFileSystem instance.
	 * Calling to this method results the ResourceMonitor instance to be cancelled 
	 * if the instance is the last one related to a user home.
	 */
	public void releaseBackupFileSystemForJob( BackupFileSystem bs, String sBackupJob, boolean bExclusive ) 
		throws AccessException, AccessDeniedException
	{
		releaseBackupFileSystemLocked( bs, sBackupJob, bExclusive, false );
	}
	 

	/**
	 * Releases the BackupFileSystem instance.
	 * Calling to this method results the ResourceMonitor instance to be cancelled 
	 * if the instance is the last one related to a user home.
	 */
	public void releaseBackupFileSystemLocked( BackupFileSystem bs, String sBackupJob, boolean bExclusive,
		boolean immediateUnlock ) throws AccessException, AccessDeniedException
	{
		// bs must not be null: it is used here when debug is on and always at the cache lookup
		// below.
		if( debugEnabled )
		{
			String sMessage = "[AccessManager.releaseBFS] bs={0} sBackupJob={1} bExclusive={2}";
			sMessage = MessageFormat.format( sMessage, new Object[]{
				bs, sBackupJob, new Boolean( bExclusive ) } );
			bs.getListener().fireDebugEvent( sMessage );
		}
		
		synchronized( monitorCache )
		{
			if( bs != null && DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( bs.getBackupSetID() ) )
				bs.getListener().fireSystemInfoEvent( "[AccessManager.releaseBFS] Start synchronized block" );
			
			// After stop, releases are silently ignored.
			if( stopped )
				return;
		
			// monitors are keyed by the parent directory of the user home
			String sMonitorFile = bs.getUserHomeFile().getParent();
			ResourceMonitor monitor = ( ResourceMonitor )monitorCache.get( sMonitorFile );
			// A home whose parent has no monitor is ignored without error.
			if( monitor == null )
			{
				return;
			}
			else
			{
				monitor.release( bs, sBackupJob, immediateUnlock );
				// When the last reference is released, the monitor is cancelled and dropped. The
				// next acquire for that parent starts a fresh monitor thread.
				if( monitor.getReferenceCount() == 0 )
				{
					monitor.cancel();
					monitorCache.remove( sMonitorFile );
					if( bs != null && DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( bs.getBackupSetID() ) )
						bs.getListener().fireSystemInfoEvent( "[AccessManager.releaseBFS] Removed user home from cache, rmCache = " 
						+ monitorCache.get( sMonitorFile ) );
				}
				
				if( bs != null && DebugSettings.DEBUG_ENABLED && DebugSettings.DEBUG_BACKUP_SET_ID.equals( bs.getBackupSetID() ) )
					bs.getListener().fireSystemInfoEvent( "[AccessManager.releaseBFS] End synchronized block" );
			}
		}
	}
}
