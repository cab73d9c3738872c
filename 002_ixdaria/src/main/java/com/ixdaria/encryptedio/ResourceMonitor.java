/*
 * Serves backup file systems to callers and caches one open instance per user and backup set,
 * together with its user count, writer thread and backup jobs. getBFS either creates and caches a
 * new instance or hands out the cached one. It waits in five-second steps while another thread
 * holds the writer claim, while a write is requested but the instance still has users, or while a
 * corrupted or interrupted instance is still in use. releaseBFS undoes a getBFS: it lowers the
 * user count, drops the calling thread's writer claim and closes the instance when it is
 * closeable. The periodic doAction2 flushes and commits cached instances and closes failed or
 * closeable ones, while postStop2 commits and closes all of them and makes later calls fail.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.IndexCleaner;
import com.ixdaria.afc.util.PeriodicWorker;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A class that encapsulates the serving of BackupFileSystem instances. Open instances are cached under the key
 * "USER_NAME+BACKUP_SET_ID" and are committed and closed periodically.
 */
public class ResourceMonitor extends PeriodicWorker implements BackupEventSource
{
	private static final String debugProperty = System.getProperty( "com.ixdaria.afc.bfs.ResourceMonitor.debug" );
	private static final boolean debug = "true".equalsIgnoreCase( ResourceMonitor.debugProperty );

	private static final String infoProperty = System.getProperty( "com.ixdaria.afc.bfs.ResourceMonitor.info" );
	/**
	 * Info messages are on when debug is on, or when their own property is "true" in any letter
	 * case.
	 */
	private static final boolean info = debug || "true".equalsIgnoreCase( ResourceMonitor.infoProperty );

	public AccessManager accessManager;

	private String baseDir;

	/**
	 * Maps "USER+SETID" keys to OpenBFS entries; it is changed only from synchronized methods or
	 * from closeKey, which they call.
	 */
	private ChangeTreeFilter cache = new ChangeTreeFilter( 1024 );

	private boolean stopped = false;

	private EventHandler eventHandler;

	private IndexCleaner indexCleaner;

	public ResourceMonitor( AccessManager accessManager, String sBaseDir, EventHandler eventHandler, IndexCleaner indexCleaner )
	{
		super( 10000 );

		this.accessManager = accessManager;
		this.baseDir = sBaseDir;
		this.eventHandler = eventHandler;
		this.indexCleaner = indexCleaner;
	}

	/**
	 * Called periodically to commit the cached BackupFileSystems and to close the ones that are no longer needed.
	 * Failures are reported as system error events.
	 */
	@Override
	public synchronized void doAction2()
	{
		LinkedHashSet lhs = this.cache.entrySnapshot( true );

		Iterator itr = lhs.iterator();
		while( itr.hasNext() )
		{
			Map.Entry entry = ( Map.Entry ) itr.next();
			String key = ( String ) entry.getKey();
			OpenBFS obs = ( OpenBFS ) entry.getValue();

			boolean close = false;
			// Each entry has its own try blocks, so a failure on one backup set is reported and
			// the loop goes on with the next.
			try
			{
				try
				{
					try
					{
						obs.bfs.flush();

						if( obs.needsCommit() )
						{
							if( ResourceMonitor.debug )
							{
								String sMsg = "[ResourceMonitor.doAction] Committing " + obs.toString() + " ...";
								eventHandler.fireSystemInfoEvent( sMsg );
							}
							// The commit time is recorded before commit runs, so it is set even
							// when commit throws.
							obs.lastCommitTime = System.currentTimeMillis();
							obs.bfs.commit();
							obs.bfs.releaseResources();
						}
					}
					catch( Throwable t )
					{
						// Marking close before rethrowing makes the finally block close this entry
						// and drop it from the cache; the rethrown error and any closeKey failure
						// both land in the outer catch, which fires a system error event.
						close = true;
						throw t;
					}
				}
				finally
				{
					// A failed update or a closeable entry is closed and dropped from the cache.
					if( close || obs.isCloseable() )
					{
						if( ResourceMonitor.debug )
						{
							String sMsg = "[ResourceMonitor.doAction] Closing " + obs.toString() + " ...";
							eventHandler.fireSystemInfoEvent( sMsg );
						}
						closeKey( obs.bfs, key );
					}
				}
			}
			catch( Throwable t )
			{
				BfsException ebfs = new BfsException( "[ResourceMonitor.doAction] Failed to update BackupFileSystem for " + obs.bfs.toString(), t );

				eventHandler.fireSystemErrorEvent( ebfs );
				ebfs.printStackTrace();
			}
		}

		lhs.clear();
	}

	/**
	 * Marks this instance as stopped and closes every cached BackupFileSystem.
	 */
	@Override
	public synchronized void postStop2()
	{
		// Set first so getBFS and releaseBFS fail from now on, and getBFS calls waiting in
		// waitForRetry throw once they wake and loop.
		this.stopped = true;

		Iterator itr = this.cache.entryIterator( true );
		while( itr.hasNext() )
		{
			Map.Entry e = ( Map.Entry ) itr.next();
			OpenBFS obs = ( OpenBFS ) e.getValue();

			try
			{
				if( ResourceMonitor.debug )
				{
					String sMsg = "[ResourceMonitor.postStop] Closing " + obs.toString() + " ...";
					eventHandler.fireSystemInfoEvent( sMsg );
				}

				try
				{
					obs.bfs.flush();
					obs.bfs.commit();
				}
				finally
				{
					// closeKey gets no key here, so the cache is not changed through it while
					// being iterated; itr.remove drops the entry instead, and is skipped when
					// flush, commit or close throws, which leaves the entry cached.
					closeKey( obs.bfs, null );
				}

				itr.remove();
			}
			catch( Throwable t )
			{
				BfsException ebfs = new BfsException( "[ResourceMonitor.postStop] Failed to close BackupFileSystem " + obs.bfs.toString(), t );

				eventHandler.fireSystemErrorEvent( ebfs );
				ebfs.printStackTrace();
			}
		}

		this.accessManager = null;
	}

	public synchronized BackupFileSystem2 getBFS( String sUserName, String sBackupSetID, String sBackupSetName, String sBackupSetPassword, String backupJob, boolean bWrite ) throws BfsCopyException, BfsDeleteException, ConfigException, InterruptedException
	{
		if( this.stopped )
		{
			String sMsg = "[ResourceMonitor.getBFS] ResourceMonitor has been stopped already";
			throw new InterruptedException( sMsg );
		}

		OpenBFS obs;
		Object oExluder = null;
		// Example: user "u1" and set "42" give the key "u1+42", the same key releaseBFS builds
		// from the instance's own user name and set id.
		String key = buildKey( sUserName, sBackupSetID );

		for( ; ; )
		{
			if( this.stopped )
				throw new InterruptedException( "[ResourceMonitor.getBFS] ResourceMonitor has been stopped already" );
			boolean yield = false;
			obs = ( OpenBFS ) this.cache.get( key );
			if( obs == null )
			{
				if( ResourceMonitor.info )
				{
					String sMsg = "[ResourceMonitor.getBFS][{3}] Creating new BackupFileSystem for sUserName={0} sBackupSetID={1} sBackupJob={2}";
					sMsg = MessageFormat.format( sMsg, sUserName, sBackupSetID, backupJob, Thread.currentThread().getName() );
					eventHandler.fireSystemInfoEvent( sMsg );
				}
				File file = new File( baseDir, sUserName );
				BackupFileSystem2 bfs = this.accessManager.createBFS( file.getPath(), sBackupSetID, sBackupSetName, sBackupSetPassword, eventHandler );

				// A new instance has the caller as its writer when bWrite is set and a user count
				// of one after the increment below, so it is returned without waiting.
				obs = new OpenBFS( bfs, bWrite ? Thread.currentThread() : null );
				this.cache.put( key, obs );

				obs.userCount++;

				if( backupJob != null )
					obs.backupJobs.add( backupJob );

				return obs.bfs;
			}

			// Exclusive access.
			if( bWrite && obs.writer == null )
			{
				// The writer claim is taken even when this call must then wait for current users
				// to leave; while it is held, requests from other threads see bOELock and wait
				// too.
				obs.writer = Thread.currentThread();
				obs.bfs.setWriterThread( Thread.currentThread(), "[ResourceMonitor.getBFS]" );
			}
			boolean bOELock = obs.writer != null && obs.writer != Thread.currentThread();
			boolean bCorrupted = obs.bfs.isCorrupted();
			boolean bInterrupted = obs.bfs.isInterrupted();
			boolean bUsers = obs.userCount > 0;
			// A write request waits while the instance still has users, so it gets the instance
			// only after every earlier user has released it.
			if( bOELock || ( bWrite && bUsers ) )
			{
				yield = true;
			}
			else if( bCorrupted || bInterrupted )
			{
				yield = true;
				// A corrupted or interrupted instance is replaced only when nobody uses it:
				// closeKey removes it from the cache, and the next pass takes the creation branch.
				if( !bUsers )
				{
					// Nobody uses it: close it and retry with a fresh instance.
					closeKey( obs.bfs, key );
					continue;
				}
			}
			else
			{
				// Readers share the instance; the user count counts every holder, and each backup
				// job is listed once.
				obs.userCount++;
				obs.bfs.activate();
				if( backupJob != null && !obs.backupJobs.contains( backupJob ) )
					obs.backupJobs.add( backupJob );
				if( ResourceMonitor.info )
				{
					String sMsg = "[ResourceMonitor.getBFS][{1}] Returning {0}";
					sMsg = MessageFormat.format( sMsg, obs.toString(), Thread.currentThread().getName() );
					eventHandler.fireSystemInfoEvent( sMsg );
				}
				return obs.bfs;
			}

			if( yield )
				waitForRetry( sUserName, sBackupSetID );
		}
	}

	/**
	 * Method to return to the pool and possibly close a BackupFileSystem.
	 *
	 * @param bs - The BackupFileSystem to release.
	 * @param backupJob - The backup job that used the BackupFileSystem, or null.
	 * @param bServerMaintenanceTask - A true value closes the BFS regardless of its state.
	 */
	public synchronized void releaseBFS( BackupFileSystem2 bs, String backupJob, boolean bServerMaintenanceTask ) throws BfsException
	{
		if( this.stopped )
		{
			String sMsg = "[ResourceMonitor.releaseBFS] ResourceMonitor has been stopped already";
			throw new BfsException( sMsg );
		}

		// The key is rebuilt from the instance's user name and set id, so it finds the entry
		// getBFS cached; if that entry was already closed and removed, nothing is counted down.
		String key = buildKey( bs.getUserName(), bs.getBackupSetID() );
		OpenBFS obs = ( OpenBFS ) this.cache.get( key );
		if( obs == null )
		{
			if( ResourceMonitor.info )
			{
				String sMsg = "[ResourceMonitor.releaseBFS] Cannot find OpenBFS for bs={0}, sBackupJob={1}. It might have been removed by doAction() already.";
				sMsg = MessageFormat.format( sMsg, bs.toString(), backupJob );
				eventHandler.fireSystemInfoEvent( sMsg );
			}
			return;
		}

		if( ResourceMonitor.info )
		{
			String sMsg = "[ResourceMonitor.releaseBFS][{3}] bs={0} sBackupJob={1} obs={2}";
			sMsg = MessageFormat.format( sMsg, bs.toString(), backupJob, obs.toString(), Thread.currentThread().getName() );
			eventHandler.fireSystemInfoEvent( sMsg );
		}

		obs.userCount--;
		if( backupJob != null )
			obs.backupJobs.remove( backupJob );

		// Only the thread holding the writer claim clears it; a release from another thread leaves
		// the claim set.
		boolean bOELock = obs.writer != null && obs.writer == Thread.currentThread();
		if( bOELock )
		{
			obs.writer = null;
		}

		// bServerMaintenanceTask closes the instance even while other users still hold it.
		if( obs.isCloseable() || bServerMaintenanceTask )
		{
			closeKey( obs.bfs, key );
		}
	}

	/**
	 * Accessor for the number of entries in this cache.
	 */
	public int size()
	{
		return this.cache.size();
	}

	private void closeKey( BackupFileSystem bs, String key ) throws BfsCopyException, BfsDeleteException
	{
		boolean bRebuildIndex = false;
		if( ResourceMonitor.info )
		{
			String sMsg = "[ResourceMonitor.closeKey] Close bs and remove it from OpenBFS cache for sKey={0}";
			sMsg = MessageFormat.format( sMsg, key );
			eventHandler.fireSystemInfoEvent( sMsg );
		}

		try
		{
			// Close comes first; when a key is given the entry then leaves the cache, and a set
			// found corrupted gets its index files deleted and its index reset. release sits in
			// the finally block, so it runs even when close or cleaning throws.
			bs.close();
			if( key != null )
				this.cache.remove( key );

			// A corrupted backup set gets its index files deleted.
			if( bs.isCorrupted() || bRebuildIndex )
			{
				String msg = "[ResourceMonitor.getBFS] Deleting index files for BackupSetHome=''{0}'' because it is corrupted.";
				msg = MessageFormat.format( msg, bs.getHome() );
				eventHandler.fireSystemInfoEvent( msg );

				indexCleaner.clean( bs.getHome() );
				bs.resetIndex();
			}
		}
		finally
		{
			bs.release();
		}
	}

	private synchronized void waitForRetry( String sUserName, String sBackupSetID ) throws InterruptedException
	{
		if( ResourceMonitor.info )
		{
			String sMsg = "[ResourceMonitor.wait] Waiting {0}ms when requesting BackupSet for sUserName={1} sBackupSetID=''{2}''";
			sMsg = MessageFormat.format( sMsg, Long.valueOf( 5000L ), sUserName, sBackupSetID );
			eventHandler.fireSystemInfoEvent( sMsg );
		}
		// wait releases this monitor, which the calling getBFS also holds, so releaseBFS,
		// doAction2 and postStop2 can run meanwhile; after about 5000 ms or a notify the caller's
		// loop checks the state again.
		wait( 5000L );
	}

	private static final String buildKey( String userName, String sSetID )
	{
		return userName + "+" + sSetID;
	}
}
