/*
 * Runs continuous data protection for the user homes found under one home directory. Change events
 * reach addInfoList and are keyed into currentList. The upload thread's doSend drains pendingList
 * into each active user's CdpUserManager and then rotates the lists: pendingList is deleted,
 * currentList becomes pending and a fresh current list is created. Helper threads reach the
 * private state through the static accessors: a heartbeat on marker files, a pipe poller that
 * defers user reloads while the UI or scheduler runs, and a flush timer. The constructor prepares
 * the directories, the logger and the lists; run() then loads the users, starts the threads and
 * reloads users when home.txt changes or every 5 minutes.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.FileUtil;
import com.ixdaria.obc.RootPathUtil;
import com.ixdaria.obc.BackupLogger;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.OsInfo;
import com.ixdaria.obc.FileLogger;
import com.ixdaria.obc.AppContext;
import com.ixdaria.obc.DriveUtil;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.HomeLocator;
import com.ixdaria.obc.CdpFileEntry;
import com.ixdaria.obc.SftIndexFile;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RunCDP implements Runnable
{
	/**
	 * Calls doSend every 5 seconds; run() starts it only after the first load(), so the first pass
	 * already sees users.
	 */
	private Thread uploadThread = new RunCDP$1(this, "[Thread][CDPUpload]");

	/**
	 * Static, so it guards doSend across every RunCDP in the JVM, not just this one; doSend sets
	 * it on entry and clears it in finally.
	 */
	private static boolean sending = false;

	/**
	 * Named after the time this object was built; run() starts it only once no other live instance
	 * is found.
	 */
	private Thread ipcHeartbeatThread = new RunCDP$2(this, cdpTimestamp());

	/**
	 * Set by the flush thread; the next addInfoList call flushes currentList if needed and clears
	 * the flag.
	 */
	private boolean pendingReset;
	/**
	 * Counts calls to both addInfoList overloads; a garbage collection runs whenever the low 10
	 * bits are zero, that is on the 1st, 1025th, 2049th call and so on.
	 */
	private int counter = 0;

	/**
	 * Null unless OsInfo.IS_WINDOWS_NON9X; the app data dir, the pipe name, the pipe poller and
	 * the long path names all depend on it being set.
	 */
	private static WindowsUtil winUtil = null;

	/**
	 * Runs once per class load, and the security properties it sets apply to every DNS lookup in
	 * the process.
	 */
	static
	{
		if (OsInfo.IS_WINDOWS_NON9X)
		{
			winUtil = new WindowsUtil();
		}

		Security.setProperty("sun.net.inetaddr.ttl", "3600"); // setting TTL cache to 1 hour
		Security.setProperty("networkaddress.cache.ttl", "3600"); // setting TTL cache to 1 hour
	}

	/**
	 * Millisecond time of the last UI or scheduler contact; a pending reload runs only once this
	 * is more than 60 seconds old.
	 */
	private long lastActivity = System.currentTimeMillis();
	/**
	 * Holds leftover list data files found at start, sorted by fileListComparator;
	 * getCDPFLFileName hands out their names before making new ones.
	 */
	private LinkedList fileListQueue = new LinkedList();

	/**
	 * The order of steps matters: cdpDir must be known before the log folder and the logger are
	 * made, and createFileChangeList comes last because it opens the lists and starts the flush
	 * thread. On Windows the pipe poller starts here, before run() is called.
	 */
	public RunCDP(String homeDirPath) throws IOException
	{
		homeDir = new File(homeDirPath);
		homeFile = new File(homeDir, "home.txt");
		debugFile = new File(homeDir, "debug");
		// A file named debug in the home dir turns on BackupLogger debug output for the whole
		// process.
		if (debugFile.exists())
		{
			BackupLogger.debugMode = true;
		}

		cdpDir = homeDir; // the default, where there is no app data folder
		if (winUtil != null)
		{
			String sAppData = winUtil.getSHfolderPath((byte) 35);
			if (!"".equals(sAppData)) // rare case only, but to prevent the App data directory could not be found for some reason
			{
				String sModuleName = homeDir.getName();
				// Example: for a home dir named obm and an app data folder A, CDP data goes to
				// A/obm/CDP instead of the home dir.
				cdpDir = new File(sAppData + File.separator + sModuleName + File.separator + "CDP");
			}
			else
			{
				cdpDir = homeDir; // in case the app data folder cannot be found, we revert back to default
			}

			// The pipe name is the pipe slot path plus the name of the canonical home dir.
			pipeName = winUtil.getPipeSlotPath() + File.separator + homeDir.getCanonicalFile().getName();
			detectRunThread.start();
		}
		File fLog = new File(cdpDir, "log");
		// Only a log folder created right now gets the chmod; a failed chmod is ignored, so
		// start-up goes on.
		if (!fLog.exists())
		{
			FileUtil.mkdirs(fLog, true);
			try
			{
				// make the newly created log folder readable by all users
				chmodRecursive(fLog.getAbsolutePath());
			}
			catch (Exception e)
			{
			}
		}
		// The logger is a Runnable; it runs as a thread only from the top of run().
		logger = new FileLogger(new File(cdpDir, infoLogPath), 262144L, 10, 5000L);
		excludedPaths = buildExcludedPaths();

		createFileChangeList();
	}

	public final void runCdp()
	{
		// Runs run() on a new thread named runCdp, so the caller returns at once.
		new Thread(this, "runCdp").start();
	}

	/**
	 * Continuous data protection process.
	 */
	public final void run()
	{
		// Started first, so that the start-up warnings below have a running logger.
		Thread loggerThread = new Thread(logger, "[Thread][Logger]");
		loggerThread.start();

		int initCount = 0;
		try
		{
			// Single-instance check: a running marker touched within the last 300000 ms means
			// another CDP is alive. The marker is deleted and checked again after 60 seconds, and
			// the other instance's heartbeat touches it again about every 60 seconds. On the
			// fourth sighting (initCount 3) this instance gives up.
			while (true)
			{
				File ipcDir = new File(cdpDir, "ipc");
				File ipcRunning = new File(ipcDir, "running");
				if (!ipcRunning.exists() || ipcRunning.lastModified() <= System.currentTimeMillis() - 300000)
				{
					break;
				}

				// Oops! Another CDP is running!
				if (initCount == 3)
				{
					// give up finally!
					logger.postMessage(logTimestamp() + "[warn] This CDP will not start. Reason: Another CDP is running.");
					// The return still runs the finally block, so cleanUp and stopCDP run and the
					// process exits.
					return;
				}

				// sleep for a while
				logger.postMessage(logTimestamp() + "[warn] Another CDP is running! Will Retry in 60 Seconds");
				ipcRunning.delete();
				try
				{
					Thread.sleep(60000); /* just for 60 seconds */
				}
				catch (Exception e)
				{
					;
				}
				initCount++;
			}

			// Starts this instance's own heartbeat only after the check passed, so its marker is
			// refreshed from here on.
			ipcHeartbeatThread.start();

			String sVersionInfo = logTimestamp() + "[info] OS Name=" + System.getProperty("os.name");
			logger.postMessage(sVersionInfo);

			sVersionInfo = logTimestamp() + "[info] OS Version=" + System.getProperty("os.version");
			logger.postMessage(sVersionInfo);

			sVersionInfo = logTimestamp() + "[info] Continuous Data Protection Version=" + "5.5" + "." + "5.0";
			logger.postMessage(sVersionInfo);

			sVersionInfo = logTimestamp() + "[info] Continuous Data Protection Start";
			logger.postMessage(sVersionInfo);

			// Poll every 5 seconds; users are rescanned every 300 seconds (5 s times 60), or
			// sooner when the modification time of home.txt changes.
			long sleepInterval = 1000 * 5;
			long loadUserInterval = sleepInterval * 60;

			long lastHomeScan = System.currentTimeMillis();

			// load() must finish before the upload thread starts, so that doSend has users to send
			// to.
			load();

			// Start the upload thread
			uploadThread.start();
			if (winUtil == null)
			{
				// without the native change feed, the JDK's watch service sees the changes
				changeWatcher.start();
			}

			// Any change of lastModified, earlier or later, triggers a reload. Both branches reset
			// the timer and the stored time, so one change never causes two reloads in the same
			// pass.
			long lastHomeModificationCheckTime = homeFile.lastModified();
			while (!stopped)
			{
				long homeLastModifyCheckTime = homeFile.lastModified();

				if (System.currentTimeMillis() - lastHomeScan > loadUserInterval)
				{
					reloadUsers();
					lastHomeModificationCheckTime = homeLastModifyCheckTime;
					lastHomeScan = System.currentTimeMillis();
				}

				if (lastHomeModificationCheckTime != homeLastModifyCheckTime)
				{
					reloadUsers();
					lastHomeModificationCheckTime = homeLastModifyCheckTime;
					lastHomeScan = System.currentTimeMillis();
				}
				// stopCDP calls wakeUp on this sleeper, which is shared with the upload and flush
				// threads, after it sets stopped.
				sleeper.sleep(sleepInterval);
			}
		}
		catch (Exception e)
		{
			logger.postMessage(logTimestamp() + "[RunCDP.run] Failed to run. Reason:" + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			// cleanUp must come first: stopCDP polls until cleanedUp is set and then calls
			// System.exit, so the other order would never return.
			cleanUp();
			stopCDP();
		}
	}

	/**
	 * Builds one CdpUserManager per user home into a cleared list; a manager that fails to build
	 * is logged and skipped. It clears the list without calling terminateBackupSets on the old
	 * managers, which reloadUsers does call. It shares this object's lock with addInfoList and
	 * rotateFileLists.
	 */
	public final synchronized void load()
	{
		if (stopped)
		{
			return;
		}
		userCdps.clear();
		try
		{
			// The 5-second wait happens while the lock is held, so addInfoList callers block for
			// that time.
			Thread.sleep(5000);
			HashMap userHomes = loadUserHomes();
			if (userHomes.isEmpty())
			{
				logger.postMessage(logTimestamp() + "[info] No user defined!");
			}
			else
			{
				for (Iterator i = userHomes.entrySet().iterator(); i.hasNext();)
				{
					Map.Entry entry = (Map.Entry) i.next();
					String homePath = (String) entry.getValue();
					try
					{
						AppContext cont = new AppContext(homeDir.getAbsolutePath(), homePath);
						CdpUserManager cu = new CdpUserManager(cont, logger);
						userCdps.add(cu);
					}
					catch (Exception e)
					{
						logger.postMessage(logTimestamp() + "[Error] " + e.getMessage());
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.postMessage(logTimestamp() + "[RunCDP.load] Failed to load all users. Reason:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Flushes and closes both lists; cleanedUp is set in finally even on failure, and that is what
	 * lets the wait loop in stopCDP end. If the current list fails, the pending list is left open.
	 */
	private final void cleanUp()
	{
		try
		{
			currentList.flush();
			currentList.close();
			currentList = null;

			pendingList.flush();
			pendingList.close();
			pendingList = null;
		}
		catch (Exception e)
		{
			logger.postMessage(logTimestamp() + "[error] " + e.getMessage());
		}
		finally
		{
			cleanedUp = true;
		}
	}

	/**
	 * Maps root-path-plus-user keys to home paths and returns an empty map when home.txt is
	 * missing. It walks the found contexts from last to first, so for a duplicate key the context
	 * nearest the end of the list is kept and the earlier ones are logged.
	 */
	private final HashMap loadUserHomes() throws IOException, ParserConfigurationException, SAXException
	{
		HashMap homes = new HashMap();
		if (!homeFile.exists())
		{
			return homes;
		}
		// collect the user homes found under the home dir
		ArrayList userHomeList = HomeLocator.findAppContexts(homeDir);
		for (int i = userHomeList.size() - 1; i >= 0; i--)
		{
			AppContext cont = (AppContext) userHomeList.get(i);
			String userHome = cont.getHomeDir().getAbsolutePath();
			ConfigurationFile cstor = cont.getConfigStore();
			String userName = cstor.getId();
			try
			{
				String sPathRoot = RootPathUtil.normalize(cstor.getRootPath());
				// Example: root R and user Bob give the key R/bob, so Bob and bob under the same
				// root count as one user.
				String key = sPathRoot + File.separator + userName.toLowerCase();
				if (homes.isEmpty())
				{
					homes.put(key, userHome);
				}
				else
				{
					if (homes.containsKey(key))
					{
						logger.postMessage(logTimestamp() + "[Error] Cannot Starting Continuous Data Protection for User:'" + userName + "', Home:'"
								+ userHome + "'" + " Reason: Another Continuous Data Protection contain the same user");
					}
					else
					{
						homes.put(key, userHome);
					}
				}
			}
			catch (Exception e)
			{
				logger.postMessage(logTimestamp() + "[Error] Cannot Starting Continuous Data Protection for User:'" + userName + "', Home:'" + userHome
						+ "'" + "Reason:" + e.getMessage());
			}
		}
		return homes;
	}

	/**
	 * Records one change event in currentList, keyed by path, or by path&toPath for a rename. A
	 * new key gets a fresh entry; for a known key every stored entry takes the new action, so two
	 * events on one path before a rotate leave a single entry with the second action. Excluded
	 * paths are dropped after the flush check, and errors from the list are logged, not thrown.
	 */
	public final synchronized void addInfoList(String path, String toPath, byte action) throws IOException
	{
		if ((counter++ & 0x3ff) == 0)
		{
			gcCollect();
		}
		if (stopped)
		{
			return;
		}

		// flush the current list only when the flush thread has requested it
		if (pendingReset)
		{
			// The flush thread only sets the flag; the flush itself happens here, under this
			// object's lock, on the thread that writes the list.
			if (!currentList.isFlushed())
			{
				currentList.flush();
			}
			pendingReset = false;
		}
		String key = path;
		if (action == 4) // rename: key on both the source and the target path
		{
			key = path + "&" + toPath;
		}
		if (isExcluded(path))
		{
			return;
		}

		try
		{
			if (currentList.findByKey(key).isEmpty())
			{
				BackupLogger.debug("Add to list " + currentList.toString() + " [FromPath] " + path + " [ToPath] " + toPath + "Action " + action);
				currentList.putEntry(key, new CdpFileEntry(path, toPath, action));
			}
			else
			{
				Collection<CdpFileEntry> queue = (Collection<CdpFileEntry>) currentList.findByKey(key);
				for (CdpFileEntry value : queue)
				{
					value.setAction(action);
					currentList.update(key, value);
				}
				BackupLogger.debug("Update list " + currentList.toString() + " Contain the same key, path= " + path + "Action " + action);
			}
		}
		catch (Exception e)
		{
			logger.postMessage(logTimestamp() + "[RunCDP.addInfoList] Failed to add to list ... Reason:" + e.getMessage());
			BackupLogger.debug("Error " + e.getMessage());
		}
	}

	/**
	 * Re-queues an entry that doSend could not deliver, under its original key. Unlike the other
	 * overload, it replaces the stored entry outright and lets list errors propagate to the
	 * caller.
	 */
	public final synchronized void addInfoList(String key, CdpFileEntry list) throws IOException
	{
		if ((counter++ & 0x3ff) == 0)
		{
			gcCollect();
		}

		if (stopped)
		{
			return;
		}

		if (pendingReset)
		{
			if (!currentList.isFlushed())
			{
				currentList.flush();
			}
			pendingReset = false;
		}

		if (isExcluded(list.getPath()))
		{
			return;
		}

		if (currentList.findByKey(key).isEmpty())
		{
			BackupLogger.debug("Re Add to List cause by BackupJob conflict " + currentList.toString() + " [FromPath] " + list.getPath());
			currentList.putEntry(key, list);
		}
		else
		{
			currentList.update(key, list);
		}
	}

	/**
	 * Builds lower-cased long-form paths for the home dir, each additional dir from HomeLocator
	 * and, on Windows, the module folder under app data; change events under any of them are never
	 * queued.
	 */
	private final ArrayList buildExcludedPaths()
	{
		ArrayList paths = new ArrayList();

		// add the homedir into the list (for relative matching)
		paths.add(getLongPathName(homeDir.getAbsolutePath()).toLowerCase());

		// add the additional directories
		ArrayList dirs = HomeLocator.getAdditionalDirs(homeDir);
		for (int i = 0; i < dirs.size(); i++)
		{
			String dir = (String) dirs.get(i);
			File absDir = new File(dir);
			paths.add(getLongPathName(absDir.getAbsolutePath()).toLowerCase());
		}

		String sAppData = winUtil == null ? "" : winUtil.getSHfolderPath((byte) 35);
		if (!"".equals(sAppData)) // rare case only, but to prevent the App data directory could not be found for some reason
		{
			String sModuleName = homeDir.getName();
			File file = new File(sAppData + File.separator + sModuleName);
			paths.add(winUtil.getLongPathName(file.getAbsolutePath()).toLowerCase());
		}

		return paths;
	}

	/**
	 * Case-insensitive prefix match on a separator boundary: with /obm excluded, /obm and
	 * /obm/log/a.txt match, but /obm2/x does not.
	 */
	private final boolean isExcluded(String path)
	{
		synchronized (excludedPaths)
		{
			String lowerPath = path.toLowerCase();
			for (Iterator i = excludedPaths.iterator(); i.hasNext();)
			{
				String excludedPath = (String) i.next();
				BackupLogger.debug("path " + path + " PrefixPath " + excludedPath);
				if (lowerPath.startsWith(excludedPath + File.separator) || lowerPath.equals(excludedPath))
				{
					BackupLogger.debug("Exclude path " + path + " PrefixPath " + excludedPath);
					return true;
				}
			}
			return false;
		}
	}

	private static Comparator fileListComparator = new RunCDP$4();

	/**
	 * Scans slots 1 to 9 in the ipc dir: a data file with its index is queued for reuse, a data
	 * file without an index is deleted, and a missing data file is skipped.
	 */
	private final void loadFileLists(File ipcDir)
	{
		for (int i = 1; i < 10; i++)
		{
			File index = new File(ipcDir, "CdpFileList" + i + ".idx");
			File data = new File(ipcDir, "CdpFileList" + i + ".sft");
			if (data.exists()) // need reload
			{
				if (index.exists()) // usable
				{
					fileListQueue.add(data);
				}
				else
				// useless
				{
					data.delete();
				}
			}
		}
		if (!fileListQueue.isEmpty())
		{
			Collections.sort(fileListQueue, fileListComparator);
		}
	}

	private String pipeName;

	/**
	 * Queued leftovers are handed out first, and fileListIndex is raised to their slot so that new
	 * names continue after them; otherwise the index cycles through 1 to 9. Example: with index 0
	 * and CdpFileList4.sft queued, CdpFileList4 is returned and the next new name is CdpFileList5;
	 * with index 9 the next new name is CdpFileList1.
	 */
	public final String getCDPFLFileName()
	{
		if (fileListQueue.isEmpty())
		{
			fileListIndex++;
			if (fileListIndex > 9)
			{
				fileListIndex = 1;
			}
			return "CdpFileList" + fileListIndex;
		}
		else
		{
			while (!fileListQueue.isEmpty())
			{
				File file = (File) fileListQueue.getFirst();
				String filename = file.getName();
				int surfixind = filename.indexOf(".sft");
				if (surfixind > 0)
				{
					String f = filename.substring(0, surfixind);
					if (f.startsWith("CdpFileList"))
					{
						try
						{
							// Only the last character is parsed, which covers the single-digit
							// slots 1 to 9.
							String pf = f.substring(f.length() - 1);
							int pfv = Integer.parseInt(pf);
							if (pfv > fileListIndex)
							{
								fileListIndex = pfv;
							}
						}
						catch (Exception e)
						{
						}
						fileListQueue.remove(file);
						return f;
					}
				}
				fileListQueue.remove(filename);
			}
			fileListQueue.clear();
			return getCDPFLFileName();
		}
	}

	/**
	 * The first two names from getCDPFLFileName become the current and pending lists, so leftover
	 * lists from an earlier run are reopened; one that cannot be opened is created anew. The flush
	 * thread starts only once both lists exist.
	 */
	public final void createFileChangeList() throws IOException
	{
		ipcDir = getIpcDir();

		loadFileLists(ipcDir);
		currentList = new SftIndexFile(ipcDir, getCDPFLFileName(), new CdpFileEntry(), 15);

		try
		{
			currentList.open();
		}
		catch (Exception e)
		{
			currentList.create(); // the existing list cannot be loaded, start a new one
		}

		pendingList = new SftIndexFile(ipcDir, getCDPFLFileName(), new CdpFileEntry(), 15);

		try
		{
			pendingList.open();
		}
		catch (Exception e)
		{
			pendingList.create(); // the existing list cannot be loaded, start a new one
		}
		flushThread.start();
	}

	/**
	 * Drains the pending list: each entry goes to the CDP sets of every active user, and is
	 * re-queued into the current list once for every user whose sets put it off. After a full
	 * pass, the lists rotate. The static sending flag keeps calls from overlapping.
	 */
	public final void doSend() throws IOException
	{
		BackupLogger.debug("[RunCDP.doSend] Start");
		// antiRecur
		if (sending)
		{
			return;
		}

		if (stopped)
		{
			return;
		}

		// postpone the reload until 60 seconds after the last UI or scheduler activity
		if (reloadPending)
		{
			// Example: with lastActivity at time t, every call before t+60 s returns at once; the
			// first call after that reloads the users and then sends in the same call.
			if (System.currentTimeMillis() - lastActivity > 60000)
			{
				logger.postMessage(logTimestamp() + "Current time " + System.currentTimeMillis() + " Running Time " + lastActivity);
				reloadPending = false;
				load();
			}
			else
			{
				return;
			}
		}

		sending = true;
		try
		{

			Iterator itr = pendingList.entryIterator();
			int counter = 0;
			while (itr.hasNext())
			{
				// Every 1024 entries, starting with the first, the pending list is flushed and
				// memory is reclaimed.
				if ((counter & 0x3ff) == 0)
				{
					pendingList.flush();
					gcCollect();
				}

				// A stop or a new pending reload ends the pass without rotating, so the entries
				// not yet done stay in pendingList for a later call.
				if (stopped || reloadPending)
				{
					return;
				}
				CdpFileEntry fileList = null;
				fileList = (CdpFileEntry) itr.next();
				if (fileList == null || fileList.isDone())
				{
					// nothing to do for this entry
					counter++;
					continue;
				}
				String path = fileList.getPath();
				String toPath = fileList.getToPath();
				BackupLogger.debug("[RunCDP.doSend] Getting from list " + pendingList.toString() + " [FromPath] " + path + " [ToPath] "

				+ toPath);
				try
				{
					// All refusals reuse the entry's own key, so several users putting it off
					// still leave a single re-queued entry.
					for (int i = 0; userCdps != null && i < userCdps.size(); i++)
					{
						CdpUserManager cu = (CdpUserManager) userCdps.get(i);
						if (!cu.isActive())
						{
							continue;
						}
						if (cu.runBackupSets(fileList))
						{
							continue;
						}
						addInfoList(fileList.getKey(), fileList);
					}
				}
				catch (Exception e)
				{
					logger.postMessage(logTimestamp() + "[Error] Cannot copy  " + toPath + " reason= " + e.getMessage());
				}

				// If a reload came up during this entry, it stays undone and is sent again once
				// the reload has run.
				if (!reloadPending)
				{
					fileList.setDone(true); // backed up
					pendingList.update(fileList.getKey(), fileList); // record the updates of fileList
				}
				counter++;
			}

			rotateFileLists();

		}
		catch (Exception e)
		{

			BackupLogger.debug("[RunCDP.doSend][Exception] Error=" + e.getMessage());
			logger.postMessage(logTimestamp() + "[RunCDP.doSend] Error while iterating '" + pendingList.toString() + "' error='" + e.getMessage() + "'");
			// Rotating on error too deletes a pending list that cannot be iterated, instead of
			// failing on it every 5 seconds.
			rotateFileLists();
			e.printStackTrace();
		}
		finally
		{
			BackupLogger.debug("[RunCDP.doSend] End");
			sending = false;
		}

	}

	public final File getIpcDir()
	{
		return new File(cdpDir, "ipc");
	}

	/**
	 * Sets pendingReset every 30 seconds; createFileChangeList starts it.
	 */
	private Thread flushThread = new RunCDP$5(this, "[Thread][FlushSimpleFileTable]");

	/**
	 * Builds a local-time prefix such as [yyyy/MM/dd HH:mm:ss] followed by a space, zero-padded by
	 * hand.
	 */
	private static final String logTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		return "[" + Integer.toString(year) + "/" + (month < 10 ? "0" : "") + Integer.toString(month) + "/" + (day < 10 ? "0" : "")
				+ Integer.toString(day) + " " + (hour < 10 ? "0" : "") + Integer.toString(hour) + ":" + (minute < 10 ? "0" : "") + Integer.toString(minute)
				+ ":" + (second < 10 ? "0" : "") + Integer.toString(second) + "] ";
	}

	// thread name of the ipc heartbeat thread, stamped with the start time
	private static final String cdpTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		return "[CDP][" + Integer.toString(year) + "-" + (month < 10 ? "0" : "") + Integer.toString(month) + "-" + (day < 10 ? "0" : "")
				+ Integer.toString(day) + "-" + (hour < 10 ? "0" : "") + Integer.toString(hour) + "-" + (minute < 10 ? "0" : "") + Integer.toString(minute)
				+ "-" + (second < 10 ? "0" : "") + Integer.toString(second) + "]";
	}

	/**
	 * Stops at the first drive root that is a prefix of path, or that path is a prefix of, and
	 * returns its first two characters when getDriveType gives 3. Because of the break, the result
	 * holds at most one element: a path D:/data/x with root D:/ gives [D:].
	 */
	public final ArrayList getVolume(String path)
	{
		ArrayList volume = new ArrayList();
		HashMap matchList = new HashMap();
		String roots[] = DriveUtil.listRoots();
		for (int i = 0; i < roots.length; i++)
		{
			String driveInfo = DriveUtil.getDriveRoot(roots[i]);
			if (path.startsWith(driveInfo) || driveInfo.startsWith(path))
			{
				matchList.put(driveInfo, "");
				break;

			}
		}
		for (Iterator i = matchList.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			String rootPath = (String) entry.getKey();
			if (DriveUtil.getDriveType(rootPath) == 3)
			{
				volume.add(rootPath.substring(0, 2));
			}
		}
		return volume;
	}

	/**
	 * New change events go into currentList, while doSend drains pendingList; rotateFileLists
	 * swaps the two and cleanUp closes both.
	 */
	private SftIndexFile currentList;
	private SftIndexFile pendingList;
	/**
	 * Slot of the last list name handed out; it is 0 before the first one.
	 */
	private int fileListIndex = 0;
	private File ipcDir;
	private boolean cleanedUp = false;
	/**
	 * Set by the pipe poller and cleared by doSend just before it calls load().
	 */
	private boolean reloadPending = false;
	private File homeFile;
	private File homeDir;
	private File cdpDir;
	private FileLogger logger;
	private ArrayList excludedPaths;
	private static final String infoLogPath = "log" + File.separator + "info.log";
	private File debugFile;

	/**
	 * Replaced whole by reloadUsers and cleared in place by load().
	 */
	private ArrayList userCdps = new ArrayList();

	/**
	 * Shared by the main loop, the upload thread and the flush thread.
	 */
	private Sleeper sleeper = new Sleeper();

	private boolean stopped = false;

	/**
	 * Used only by the heartbeat thread.
	 */
	private Sleeper ipcSleeper = new Sleeper();

	private ObcRes obcRes = AppContext.getObcRes();

	private Thread detectRunThread = new RunCDP$3(this, "[Thread][detectRunByOtherThrd]");

	private Thread changeWatcher = new CdpChangeWatcher(this, "[Thread][CDPChangeWatcher]");

	/**
	 * The long form of the path on Windows; elsewhere the path itself.
	 */
	private static final String getLongPathName(String path)
	{
		return winUtil == null ? path : winUtil.getLongPathName(path);
	}

	public static final WindowsUtil getWinUtil()
	{
		return winUtil;
	}

	/**
	 * Runs on the pipe-poller thread, not under this object's lock.
	 */
	private final void pauseUsers()
	{
		for (int i = 0; userCdps != null && i < userCdps.size(); i++)
		{
			((CdpUserManager) userCdps.get(i)).suspendBackupSets();
		}
	}

	private final void resumeUsers()
	{
		for (int i = 0; userCdps != null && i < userCdps.size(); i++)
		{
			((CdpUserManager) userCdps.get(i)).endBackupSets();
		}
	}

	/**
	 * Shares this object's lock with addInfoList, so no event lands in a list while it is being
	 * swapped. Example: pending CdpFileList1 is deleted, current CdpFileList2 becomes pending and
	 * a new CdpFileList3 is created as current.
	 */
	private final synchronized void rotateFileLists() throws IOException
	{
		pendingList.delete();
		pendingList = currentList;
		currentList = new SftIndexFile(ipcDir, getCDPFLFileName(), new CdpFileEntry(), 15);
		currentList.create();
	}

	/**
	 * Takes the home dir as args[0], starts CDP on its own thread, posts one change event with
	 * action 1 and then sleeps about 504 seconds. Any error, including a missing args[0], is
	 * rethrown unchecked.
	 */
	public static final void main(String[] args)
	{
		try
		{
			String obmHome = args[0];
			File homeDir = new File(obmHome);
			if (!homeDir.exists() || !homeDir.isDirectory())
			{
				throw new Exception("[RunBackupSet.main] OBM_HOME '" + homeDir.getAbsolutePath() + "' does not exist.");
			}

			RunCDP cdp = new RunCDP(obmHome);
			cdp.runCdp();

			Thread.sleep(2000);
			cdp.addInfoList("F:\\\u00b7s\u00b8\u00ea\u00ae\u00c6\u00a7\u00a8\\Utility", "", (byte) 1);
			Thread.sleep(2000);
			Thread.sleep(500000);
		}
		catch (Throwable e)
		{
			throw RunCDP.<RuntimeException>sneakyThrow(e);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Returns the first two characters of every drive root whose getDriveType gives 3; for
	 * example, C:/ gives C:.
	 */
	public final ArrayList getAllLocalVolume()
	{
		ArrayList volume = new ArrayList();
		String[] roots = DriveUtil.listRoots();
		for (int i = 0; i < roots.length; i++)
		{
			String rootPath = DriveUtil.getDriveRoot(roots[i]);
			if (DriveUtil.getDriveType(rootPath) != 3)
			{
				continue;
			}
			volume.add(rootPath.substring(0, 2));
		}
		return volume;
	}

	/**
	 * Sets stopped so that every loop ends at its next check, stops each user's sets, shuts
	 * BackupLogger down and then polls every 5 seconds until cleanUp has run. A caller on another
	 * thread therefore waits here until run() has left its loop. The finally block ends the
	 * process with System.exit(0).
	 */
	public final void stopCDP()
	{
		stopped = true;
		sleeper.wakeUp();
		try
		{
			for (int i = 0; userCdps != null && i < userCdps.size(); i++)
			{
				((CdpUserManager) userCdps.get(i)).stopBackupSets();
			}

			BackupLogger.shutdown();
			while (!cleanedUp)
			{
				// wait for cleanUp
				Thread.sleep(5000);
			}
		}
		catch (Exception e)
		{
			// An exception may carry no message, so toString is logged instead.
			if (e.getMessage() == null)
			{
				logger.postMessage(logTimestamp() + "[info] " + e.toString());
			}
			else
			{
				logger.postMessage(logTimestamp() + "[info] " + e.getMessage());
			}
		}
		finally
		{
			logger.postMessage(logTimestamp() + "[info] Continuous Data Protection stop");
			logger.stop();

			System.exit(0);
		}
	}

	/**
	 * Returns true as soon as any user's manager reports the path, and false when there are no
	 * users.
	 */
	public final boolean isPathUpload(String path)
	{
		for (int i = 0; userCdps != null && i < userCdps.size(); i++)
		{
			boolean isPathUpload = ((CdpUserManager) userCdps.get(i)).isPathUpload(path);
			if (isPathUpload)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps the manager of each home that is still present, terminates the managers of homes that
	 * are gone, builds managers for new homes and then rebuilds the excluded paths. Example: old
	 * homes A and B with new homes B and C keep B's manager, terminate A's and build C's.
	 */
	private final void reloadUsers() throws Exception
	{
		HashMap userHomes = loadUserHomes();
		ArrayList newUserCdps = new ArrayList();
		ArrayList appContextList = new ArrayList();
		for (Iterator i = userHomes.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			String homePath = (String) entry.getValue();
			CdpUserManager cu = removeUser(homePath);
			if (cu == null)
			{
				appContextList.add(new AppContext(homeDir.getAbsolutePath(), homePath));
			}
			else
			{
				newUserCdps.add(cu);
			}
		}
		removeAllUsers();
		for (int i = 0; i < appContextList.size(); i++)
		{
			AppContext cont = (AppContext) appContextList.get(i);
			CdpUserManager cu = new CdpUserManager(cont, logger);
			newUserCdps.add(cu);
		}
		userCdps = newUserCdps;

		ArrayList newExcludePaths = buildExcludedPaths();
		setExcludedPaths(newExcludePaths);
	}

	private final void removeAllUsers()
	{
		synchronized (userCdps)
		{
			for (int i = 0; userCdps != null && i < userCdps.size(); i++)
			{
				CdpUserManager cu = (CdpUserManager) userCdps.get(i);
				cu.terminateBackupSets();
				logger.postMessage(logTimestamp() + "[info] Remove Continuous Data Protection for User, Home:'" + cu.getHomePath() + "'");
			}
			userCdps.clear();
		}
	}

	/**
	 * Takes the first manager with this home path out of the list and returns it, or null when
	 * none matches.
	 */
	private final CdpUserManager removeUser(String homePath)
	{
		synchronized (userCdps)
		{
			for (int i = 0; userCdps != null && i < userCdps.size(); i++)
			{
				CdpUserManager cu = (CdpUserManager) userCdps.get(i);
				if (cu.getHomePath().equals(homePath))
				{
					userCdps.remove(i);
					return cu;
				}
			}
			return null;
		}
	}

	/**
	 * Runs chmod -R 755 only on Linux or Mac and waits for it to finish; the exit code is not
	 * checked.
	 */
	private final void chmodRecursive(String currentPath) throws IOException, InterruptedException
	{
		if (OsInfo.IS_LINUX || OsInfo.IS_MAC)
		{
			String command[] = new String[]{"/bin/chmod", "-R", "755", currentPath};
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
		}
	}

	private static final void gcCollect()
	{
		// garbage collection to release excessive memory usage
		System.gc();
		System.runFinalization();
		System.gc();
	}

	private final void setExcludedPaths(ArrayList arrayList)
	{
		synchronized (this.excludedPaths)
		{
			this.excludedPaths = arrayList;
		}
	}

	/**
	 * These static accessors let the numbered helper thread classes read and write this object's
	 * private state.
	 */
	public static final boolean isStopped(RunCDP cdp)
	{
		return cdp.stopped;
	}

	public static final String getLogPrefix()
	{
		return logTimestamp();
	}

	public static final FileLogger getLogger(RunCDP cdp)
	{
		return cdp.logger;
	}

	public static final Sleeper getWaiter(RunCDP cdp)
	{
		return cdp.sleeper;
	}

	/**
	 * Returns the value it was given, not the old one; the other setters below do the same.
	 */
	public static final boolean setStopped(RunCDP cdp, boolean stopped)
	{
		cdp.stopped = stopped;
		return stopped;
	}

	public static final File getCdpDir(RunCDP cdp)
	{
		return cdp.cdpDir;
	}

	public static final Sleeper getIpcWaiter(RunCDP cdp)
	{
		return cdp.ipcSleeper;
	}

	public static final String getPipeName(RunCDP cdp)
	{
		return cdp.pipeName;
	}

	public static final long setLastActivity(RunCDP cdp, long lastActivity)
	{
		cdp.lastActivity = lastActivity;
		return lastActivity;
	}

	public static final boolean isReloadPending(RunCDP cdp)
	{
		return cdp.reloadPending;
	}

	public static final boolean setReloadPending(RunCDP cdp, boolean reloadPending)
	{
		cdp.reloadPending = reloadPending;
		return reloadPending;
	}

	public static final void pauseAllUsers(RunCDP cdp)
	{
		cdp.pauseUsers();
	}

	public static final long getLastActivity(RunCDP cdp)
	{
		return cdp.lastActivity;
	}

	public static final void resumeAllUsers(RunCDP cdp)
	{
		cdp.resumeUsers();
	}

	public static final boolean setPendingReset(RunCDP cdp, boolean pendingReset)
	{
		cdp.pendingReset = pendingReset;
		return pendingReset;
	}

	/**
	 * Joins every user's source paths in user order; duplicates across users are kept.
	 */
	public static final ArrayList getSourcePaths(RunCDP cdp)
	{
		ArrayList paths = new ArrayList();
		for (int i = 0; cdp.userCdps != null && i < cdp.userCdps.size(); i++)
		{
			paths.addAll(((CdpUserManager) cdp.userCdps.get(i)).getSourcePaths());
		}
		return paths;
	}

	/**
	 * Public entry through which the flush thread runs gcCollect.
	 */
	public static final void collectGarbage()
	{
		gcCollect();
	}
}
