package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.MonitorListener;
import com.ixdaria.afc.util.FileOps;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Assists in controlling access to BFS instances by keeping one resource
 * monitor per root BFS directory.
 */
public class AccessManager implements com.ixdaria.obc.core.FileStoreManager {
	private static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.bfs.AccessManager.debug");

	/**
	 * The debug flag is read once when the class loads; only the value "true", in any case,
	 * enables it, and later property changes have no effect.
	 */
	private static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);

	//A group of threads to help identify monitor threads;
	//The maximum thread priority limit is 10;
	//Each monitor thread has a maximum thread priority of 10
	private final ThreadGroup threadGroup;
	//Map of ResourceMonitor instances for each root BFS directory
	private final ChangeTreeFilter resourceMonitors;
	//Number of getBFS requests in progress for each root BFS directory
	private final HashMap pendingRequests = new HashMap();
	//controls whether new BFS instance creation requests are accepted
	private boolean stopped = false;

	private RpsSender context = null;

	private boolean exclusive;

	public AccessManager(RpsSender aContext, boolean exclusive) {
		// The group name includes this manager's hash code, so monitor threads from different
		// managers can be told apart.
		threadGroup = new ThreadGroup("[AccessManager.ThreadGroup@" + Integer.toHexString(hashCode()) + "]");
		resourceMonitors = new ChangeTreeFilter(16);
		context = aContext;
		this.exclusive = exclusive;
		// Thread.setPriority is capped at the group's maximum, so this lets monitor threads
		// actually run at MAX_PRIORITY.
		threadGroup.setMaxPriority(Thread.MAX_PRIORITY); //max priority for ThreadGroup
	}

	/**
	 * Uses the exclusive flag and context given to the constructor, not the per-call exclusive
	 * flag of getBFSWithOptions.
	 */
	protected BackupFileSystem2 createBFS(String sUserHome, String sBackupSetID, String sBackupSetName, String sAccessMode, EventHandler source) throws BfsCopyException, ConfigException {
		return new BackupFileSystem2(sUserHome, sBackupSetID, sBackupSetName, this.exclusive, this.context, sAccessMode, source);
	}

	/**
	 * Gets the BackupFileSystem2 instance for the requested backup set from the
	 * ResourceMonitor assigned to the root BFS directory, creating the monitor if
	 * none is assigned yet.
	 * 
	 * @param userHome the user home directory of the root BFS directory
	 * @param backupSet the backup set of the BFS instance to create
	 * @param backupSetName the name of the backup set with the same key as backupSet
	 * @param accessMode the access mode of the BFS instance
	 * @param eventSource reference to event sender for external notification of
	 *            access manager events
	 */
	public BackupFileSystem2 getBFS(String userHome, String backupSet, String backupSetName, String accessMode, EventHandler eventSource) throws BfsException, ConfigException, InterruptedException {
		return getBFSWithOptions(userHome, backupSet, backupSetName, accessMode, eventSource, null, false, null);
	}

	/**
	 * Gets the BackupFileSystem2 instance for the requested backup set from the
	 * ResourceMonitor assigned to the root BFS directory, creating the monitor if
	 * none is assigned yet. Throws a BfsException if the access manager has been
	 * stopped.
	 * 
	 * @param userHome the user home directory of the root BFS directory
	 * @param backupSet the backup set of the BFS instance to create
	 * @param backupSetName the name of the backup set with the same key as backupSet
	 * @param accessMode the access mode of the BFS instance
	 * @param eventSource reference to event sender for external notification of
	 *            access manager events
	 * @param backupJob indicates the backup job of the creator
	 * @param exclusive per backup/archive job basis
	 * @param monitorListener reference to a listener of the BFS access events
	 */
	public BackupFileSystem2 getBFSWithOptions(String userHome, String backupSet, String backupSetName, String accessMode, EventHandler eventSource, String backupJob, boolean exclusive, MonitorListener monitorListener) throws BfsException, ConfigException, InterruptedException {
		//throw an exception if we've been stopped already
		if (stopped)
			throw new BfsException("AccessManager has been stopped already");

		if (DEBUG)
			eventSource.fireDebugEvent(MessageFormat.format("[AccessManager.getBFS] sUserHome={0} sBackupSetID={1} sBackupSetName={2} sAccessMode={3} sBackupJob={4} bExclusive={5}", userHome, backupSet, backupSetName, accessMode, backupJob, new Boolean(exclusive)));

		// All user homes under one parent directory share one monitor, e.g. "/data/users/alice"
		// and "/data/users/bob" both map to "/data/users". userHome must have a parent component.
		String key = new File(userHome).getParentFile().getAbsolutePath();
		ResourceMonitor monitor;

		//try to find the resource monitor for the root BFS directory and if none
		//exists, create a new one
		synchronized (resourceMonitors) {
			// Lookup, creation and registration happen under one lock, so concurrent callers for
			// the same root get one monitor and start one thread.
			monitor = (ResourceMonitor) resourceMonitors.get(key);
			if (monitor == null) {
				if (monitorListener != null) {
					monitor = new ResourceMonitor(this, key, eventSource, monitorListener);
				} else {
					monitor = new ResourceMonitor(this, key, eventSource, null);
				}
				resourceMonitors.put(key, monitor);
				//start the monitor thread
				String threadName = "[ResourceMonitor@" + Integer.toHexString(monitor.hashCode()) + "(" + key + ")]";
				Thread monitorThread = new Thread(threadGroup, monitor, threadName);
				monitorThread.setPriority(Thread.MAX_PRIORITY);
				monitorThread.start();
				if (DEBUG) {
					eventSource.fireDebugEvent(MessageFormat.format("[AccessManager.getBFS] Starting thread, {0}", threadName));
				}
			}
			pendingRequests.put(key, new Integer(pendingCount(key) + 1));
		}

		//return the requested instance from the resource monitor
		BackupFileSystem2 bfs;
		try {
			bfs = monitor.getBFS(FileOps.getName(FileOps.normalizePath(userHome)), backupSet, backupSetName, accessMode, backupJob, exclusive);
		} finally {
			synchronized (resourceMonitors) {
				int pending = pendingCount(key) - 1;
				if (pending <= 0)
					pendingRequests.remove(key);
				else
					pendingRequests.put(key, new Integer(pending));
				//stop and remove the monitor if a failed request left it without references
				if (pending <= 0 && monitor.size() == 0 && resourceMonitors.get(key) == monitor) {
					monitor.stop();
					resourceMonitors.remove(key);
				}
			}
		}

		// The monitor's getBFS runs after the lock is released, so a caller waiting there does not
		// block lookups for other roots.
		return bfs;
	}

	/**
	 * Releases the BackupFileSystem2 resource associated with the given
	 * BackupFileSystem2 instance.
	 * 
	 * @param bs the BackupFileSystem2 instance to release
	 */
	public void releaseBFS(BackupFileSystem2 bs) throws BfsException {
		releaseBFSWithJob(bs, null, false);
	}

	/**
	 * Releases the BackupFileSystem2 resource associated with the given
	 * BackupFileSystem2 instance.
	 * 
	 * @param bs the BackupFileSystem2 instance to release
	 * @param backupJob the backup job of the creator
	 * @param exclusive per backup/archive job basis
	 */
	public void releaseBFSWithJob(BackupFileSystem2 bs, String backupJob, boolean exclusive) throws BfsException {
		releaseBFSWithJobExclusive(bs, backupJob, exclusive, false);
	}

	public void releaseBFSWithJobExclusive(BackupFileSystem2 bs, String backupJob, boolean exclusive, boolean exclusiveRelease) throws BfsException {
		if (DEBUG)
			bs.getEventSender().fireDebugEvent(MessageFormat.format("[AccessManager.releaseBFS] bs={0} sBackupJob={1} bExclusive={2}", bs, backupJob, new Boolean(exclusive)));

		// Releases after the manager is stopped, or for a root with no monitor, are silently
		// ignored.
		synchronized (resourceMonitors) {
			//do nothing if the access manager has been stopped
			if (stopped)
				return;

			//find the ResourceMonitor instance associated with the root BFS directory
			String key = bs.getBaseDir().getParent();
			// This key from getBaseDir().getParent() must match the key getBFSWithOptions built
			// from userHome, or no monitor is found and nothing is released.
			ResourceMonitor monitor = (ResourceMonitor) resourceMonitors.get(key);
			if (monitor == null)
				return;

			//release the BFS instance reference
			monitor.releaseBFS(bs, backupJob, exclusiveRelease);
			//stop and remove the monitor if no more references exist
			if (monitor.size() == 0 && pendingCount(key) == 0) {
				// At zero references the monitor is stopped and dropped; the next getBFS for this
				// root starts a new monitor thread.
				monitor.stop();
				resourceMonitors.remove(key);
			}
		}
	}

	public Object open(String userHome, String backupSet, String backupSetName, String accessMode, EventHandler eventSource) throws BfsException, InterruptedException {
		return getBFS(userHome, backupSet, backupSetName, accessMode, eventSource);
	}

	public void close(Object bs) throws BfsException {
		releaseBFS((BackupFileSystem2) bs);
	}

	private int pendingCount(String key) {
		Integer count = (Integer) pendingRequests.get(key);
		return count == null ? 0 : count.intValue();
	}
}
