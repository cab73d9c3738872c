/*
 * Keeps a local index of one backup set's remote files and lets callers list and prune it. load()
 * downloads the index file unless a rebuild is pending, retrying with growing delays for up to six
 * hours. finishLoading() opens it and, when the file is missing, empty or unreadable, rebuilds it
 * by parsing the server's Current file list XML into a fresh index. openBackupHandler lists a path
 * from the open index and wraps it in a validator chosen by backup set type; the validator's
 * events reach backupEvent through RemoteBdbListener. cancel() sets a flag that download, rebuild
 * and parsing check, and signals the gate that retries wait on.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.MessageListener;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupDestination;
import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.BackupFileIterator2;
import com.ixdaria.encryptedio.BackupFileSystem;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BfsCopyException;
import com.ixdaria.encryptedio.ChecksumInputStream;
import com.ixdaria.encryptedio.ClientCredentials;
import com.ixdaria.encryptedio.ComponentChecker;
import com.ixdaria.encryptedio.DatabaseBackupValidator;
import com.ixdaria.encryptedio.DatabaseFileChecker;
import com.ixdaria.encryptedio.ErrorReportingIterator;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.encryptedio.ExchangeLogSetValidator;
import com.ixdaria.encryptedio.ExchangeStoreChecker;
import com.ixdaria.encryptedio.FileBSetValidator;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.FileSelectionFilter;
import com.ixdaria.encryptedio.IteratorMode;
import com.ixdaria.encryptedio.LogFileChecker;
import com.ixdaria.encryptedio.MailboxChecker;
import com.ixdaria.encryptedio.MsVmBSetValidator;
import com.ixdaria.encryptedio.QuietException;
import com.ixdaria.encryptedio.RetryingSender;
import com.ixdaria.encryptedio.SQLServerBackupManager;
import com.ixdaria.encryptedio.ValidationDeleteTask;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.StreamUtil;
import com.ixdaria.obc.core.bset.rpc.BdbDownloader;
import com.ixdaria.obc.core.bset.rpc.ListFilesRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemoteBdb
{
	/**
	 * when set, the index is dumped after it is opened
	 */
	public static boolean printEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.print"));

	/**
	 * Read once at class load; when true, every new instance starts with rebuildNeeded set, so no
	 * file is downloaded and the index is rebuilt from the Current file list XML.
	 */
	public static boolean forceRebuild = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.forceRebuild"));

	/**
	 * When true, parseXml first copies the XML to RemoteBDB_<bdbTag>.xml in bdbDir and parses that
	 * copy instead of the live stream.
	 */
	public static boolean saveXml = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.SaveXML"));

	/**
	 * Key and value classes for the index, loaded by loadClass on first use and then shared by all
	 * instances.
	 */
	static Class indexKeyClass;

	static Class indexValueClass;

	private static Comparator descendingJobComparator = new DescendingJobComparator();

	private static Comparator jobThenFileTypeComparator = new JobThenFileTypeComparator();

	/**
	 * Enables the System.out trace lines in download, open and rebuild.
	 */
	private static final boolean printOut = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.file.RemoteBDB.printout"));

	public BackupContext clientContext;

	private MessageListener logListener = new RemoteBdbListener(this);

	protected ObcRes resource;

	public BackupSet backupSet;

	private String accountName;

	private String accountKey;

	protected String pendingMessage = null;

	protected boolean rebuilding = false;

	/**
	 * Set when the running download or rebuild is to stop.
	 */
	protected boolean cancelled = false;

	protected File bdbDir;

	protected File bdbFile;

	/**
	 * Open index; it stays null until openBdb succeeds, and the listing, removal, dump and
	 * hasEntries methods all read it without a null check.
	 */
	protected BackupFileBdb bdbIndex = null;

	/**
	 * Counts completed rebuildBdb calls; openBdb rebuilds from XML after a failed open only while
	 * this is zero, so a second failure is passed up instead of rebuilding again.
	 */
	protected int rebuildAttempts = 0;
	
	/**
	 * Last file and directory names recorded through setLastXmlFile and setLastXmlDir while
	 * parsing, added to the message of a SAXException.
	 */
	private String lastXmlFile = "";
	
	private String lastXmlDir = "";

	protected BackupSetEvent backupEvent;

	/**
	 * Event handler handed to the validators; the constructor attaches logListener to it, which
	 * forwards what it receives to backupEvent.
	 */
	protected EventHandler eventSource = new EventHandler();

	/**
	 * Flag indicating that we need to rebuild the RemoteBDB using the BACKUP/Current XML file.
	 */
	protected boolean rebuildNeeded = false;
	
	/**
	 * Virtual machine file filter selection
	 */
	protected VirtualMachineFile fileFilter = null;

	/**
	 * Gate slept on between download and rebuild retries; cancel() signals it.
	 */
	private SignalGate retrySleeper = new SignalGate();
	/**
	 * the RemoteBDB tag  i.e. which remote db is this instance of
	 */
	protected String bdbTag;

	/**
	 * Set by createTypedBackup once a Windows Virtualization server path with components.xml or
	 * writers.xml is accepted, and kept for later calls on this instance.
	 */
	protected boolean serverPathChecked = false;

	/**
	 * Download retry delay in milliseconds; it doubles after each failed attempt up to 300000 and
	 * is never reset, so later downloadBdb calls on this instance start from the value reached.
	 */
	private long retryDelayMs = 5000;
	
	private String backupSourceName;

	public RemoteBdb(BackupContext clientContext,
					 BackupSet backupSet,
					 String bdbPath,
					 BackupSetEvent backupEvent,
					 String bdbTag,
					 String backupSourceName)
	{
		this.clientContext = clientContext;
		ClientCredentials credentials = clientContext.getCredentials();
		this.accountName = credentials.getUserName();
		this.accountKey = credentials.getUserKey();
		this.backupSet = backupSet;
		bdbDir = new File(bdbPath);
		// getFilePrefix is overridable, so a subclass that changes it changes this file name and
		// the index name used by openBdb and parseXml.
		bdbFile = new File(bdbDir, getFilePrefix() + ".bdb");
		this.backupEvent = backupEvent;
		resource = BackupContext.getResource();

		eventSource.addListener(logListener);

		this.bdbTag = bdbTag;

		if (forceRebuild)
			rebuildNeeded = true;
		this.backupSourceName = backupSourceName;
	}

	protected String getFilePrefix()
	{
		return "Remote";
	}

	/**
	 * Download bdb file.
	 */
	public void downloadBdb()
		throws IOException
	{
		// Any earlier file is deleted first, so when rebuildNeeded is set no file is left and
		// openBdb goes on to rebuild from XML.
		if (FileOps.exists(bdbFile))
		{
			FileOps.delete(bdbFile);
		}
		/*
		 * When a rebuild is needed, the index is rebuilt from the Current backup XML instead.
		 */
		if (rebuildNeeded)
			return;
		// New attempts start only within six hours; once the deadline passes the loop ends without
		// an exception and without a completed download.
		long timeout = System.currentTimeMillis() + 6 * 3600 * 1000; //6 hours
		while (System.currentTimeMillis() <= timeout)
		{
			byte[] bytes = new byte[4096];
			int readBytes = 0;
			InputStream inputStream = null;
			try
			{
				inputStream = openRemoteStream();
				if (inputStream == null)
					throw new IOException("Cannot get BDB InputStream");
				LogBackupEvent logBackupEvent = new LogBackupEvent();
				logBackupEvent.message = backupSourceName;
				logBackupEvent.detail = "";
				logBackupEvent.value = -1;

				backupEvent.fireLogBackupEvent(logBackupEvent);
				if (printOut)
					System.out.println(toString() + " loadRemoteBDB mkdirs " + bdbDir.getAbsolutePath());
				FileOps.mkdirs(bdbDir, true);
				InputStream bis = inputStream;
				OutputStream bos = new BufferedOutputStream(new FileOutputStream(bdbFile));
				try
				{
					// Copies in 4096-byte chunks until end of stream; a cancel stops reading, and
					// the loop still breaks out as on success, keeping what was written so far.
					while (!cancelled && (readBytes = bis.read(bytes)) != -1)
						bos.write(bytes, 0, readBytes);
				}
				finally
				{
					bos.close();
				}
				break;
			}
			catch (Exception e)
			{
				// The default shouldRetry returns true, so every failure is retried; a subclass
				// returning false gets the exception passed straight up.
				if (shouldRetry())
				{
					if (!cancelled)
					{
						String eMessage = resource.getMessage("BS_RETRY_BLOCK", new Long(retryDelayMs/1000));
						LogBackupEvent logEvent = new LogBackupEvent();
						logEvent.message = eMessage;
						logEvent.detail = "";
						logEvent.value = -1;

						backupEvent.fireLogBackupEvent(logEvent);

						// Waits up to the current delay, then doubles it with a 300000 cap: 5000,
						// 10000, 20000, 40000, 80000, 160000, then 300000 for every later retry.
						retrySleeper.awaitSignal(retryDelayMs);
						if (retryDelayMs != 300000)
						{
							retryDelayMs *= 2;
							if (retryDelayMs > 300000)
								retryDelayMs = 300000;
						}
					}
					else
					{
						break;
					}
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				// Closes the remote stream after success, failure and retry alike; the local file
				// is closed by the inner finally.
				if (inputStream != null)
					inputStream.close();
			}
		}
	}

	/**
	 * Opens the index, rebuilding it when the file is missing or cannot be opened.
	 */
	public synchronized void openBdb()
	{
		try
		{
			if (printOut)
				System.out.println(toString() + " getBDB");
			// Only a call that finds no open index opens one; later calls just dump the open index
			// when printEnabled is set.
			if (bdbIndex == null)
			{
				boolean doRebuild = false;
				/*
				 * Rebuild when the index file is missing or empty
				 */
				if (!bdbFile.exists() || bdbFile.length() == 0)
					doRebuild = true;
				// With rebuildNeeded unset this downloads the file again; with it set the index is
				// rebuilt from the XML list.
				if (doRebuild)
					rebuildBdb();
				try
				{
					Class keyClass = indexKeyClass == null
						? (indexKeyClass = loadClass("com.ixdaria.encryptedio.BackupFileKey"))
						: indexKeyClass;
					Class valueClass = indexValueClass == null
						? (indexValueClass = loadClass("com.ixdaria.encryptedio.FileEntry"))
						: indexValueClass;
					// Opens the existing file with fixed index parameters; parseXml creates the
					// index with the same arguments except the sixth.
					bdbIndex = new BackupFileBdb(null, bdbDir, getFilePrefix(), keyClass, valueClass, false, true,
												 "rw", 268435584, 512, (short) 128, 320, (byte) 9, 12, 12,
												 Integer.MAX_VALUE, Integer.MIN_VALUE);
					// isEmptyAllowed returns true by default, so an empty index is accepted unless
					// a subclass refuses it.
					if (bdbIndex.isEmpty() && !isEmptyAllowed())
						throw new Exception("Rebuild non empty index");
					// Reading the first entry makes a damaged file fail here, inside this catch,
					// rather than later during a listing.
					bdbIndex.iterator().hasNext();
				}
				catch (Exception e)
				{
					if (bdbIndex != null)
					{
						bdbIndex.close();
						bdbIndex.dispose();
					}
					bdbIndex = null;
					// Trace: a file left by an earlier download that fails to open is deleted and
					// rebuilt from XML once; if the file was missing on entry, the download in
					// rebuildBdb already raised the count to one, so the failure is thrown without
					// an XML rebuild.
					if (rebuildAttempts > 0) // already rebuilt once, pass the exception up
						throw e;
					FileOps.delete(bdbFile);
					rebuildNeeded = true;
					openBdb();
				}
			}
			if (printEnabled)
			{
				flushIndex();
			}
		}
		catch (Throwable t)
		{
			// rethrow passes any Throwable on unchanged, so checked exceptions leave this method
			// even though it declares none.
			throw rethrow(t);
		}
	}

	/**
	 * Open directory contents handler
	 */
	public ErrorReportingIterator openBackupHandler(String fileStatsPath)
		throws BfsCopyException
	{
		ErrorReportingIterator directoryIterator = null;
		// Needs openBdb first; the path is also passed to createTypedBackup as its type argument,
		// where some backup set types use it as the backup set file name.
		Iterator it = openFileIterator(fileStatsPath);
		directoryIterator = createTypedBackup(eventSource, it, fileStatsPath);
		return directoryIterator;
	}

	/**
	 * Removes every entry whose full path starts with the given string; the test is a plain prefix
	 * match, so "/a/b" also removes "/a/bc".
	 */
	public void removeEntriesUnder(String under)
	{
		Iterator it = bdbIndex.openIterator(null, IteratorMode.DEFAULT, false);
		while (it.hasNext())
		{
			FileEntry entry = (FileEntry) it.next();
			if (entry.getFullPath().startsWith(under))
				it.remove();
		}
	}

	/**
	 * Finds the path whose permission text contains "uuid=" followed by the id and removes every
	 * entry under it; when nothing matches the index is left unchanged.
	 */
	public void removeByUuid(String uuid)
		throws BfsCopyException
	{
		String toFind = "uuid=" + uuid;
		String newUnder = null;
		Iterator it = openFileIterator("");
		FIND:
			while (it.hasNext())
			{
				FileEntry entry = (FileEntry) it.next();
				// The first HYPERVISOR_NODE entry ends the search: its children are checked, and
				// the loop stops whether or not one of them matched.
				if ("HYPERVISOR_NODE".equals(entry.getExtType()))
				{
					Iterator childIt = openFileIterator(entry.getFullPath());

					while (childIt.hasNext())
					{
						FileEntry childEntry = (FileEntry) childIt.next();
						if (childEntry.getFilePermission() != null && childEntry.getFilePermission().indexOf(toFind) > -1)
						{
							newUnder = childEntry.getFullPath();
							break FIND;
						}
					}
					break FIND;
				}
				String filePermission = entry.getFilePermission();
				if (filePermission != null && filePermission.indexOf(toFind) > -1)
				{
					newUnder = entry.getFullPath();
					break FIND;
				}
			}

		if (newUnder == null)
		{
			return;
		}

		// Same prefix removal as removeEntriesUnder, applied to the path found above.
		it = bdbIndex.openIterator(null, IteratorMode.DEFAULT, false);
		while (it.hasNext())
		{
			FileEntry entry = (FileEntry) it.next();
			if (entry.getFullPath().startsWith(newUnder))
				it.remove();
		}
	}

	/**
	 * Open directory contents file iterator
	 */
	protected BackupFileIterator2 openFileIterator(String fileStatsPath)
		throws BfsCopyException
	{
		// Lists the given path of the Current backup with a default selection filter; reads
		// bdbIndex, so the index must already be open.
		BackupFileIterator2 it = BackupFileSystem.listFilesInPathRange(bdbIndex, "Current",
																	   fileStatsPath, new FileSelectionFilter(), "");
		return it;
	}

	/**
	 * Close current remote backup
	 */
	public void close()
	{
		eventSource.removeListener(logListener);
		// The field keeps its reference after close, so openBdb will not reopen the index on this
		// instance.
		if (bdbIndex != null)
		{
			bdbIndex.close();
			bdbIndex.dispose();
		}
	}

	public String toString()
	{
		return "[RemoteBDB] BDB Filename: " + bdbFile.getName();
	}

	/**
	 * Signals the running download or rebuild to stop.
	 */
	public void cancel()
	{
		// Download, rebuild and parse check this flag between steps; the signal goes to the gate
		// that the retry waits sleep on.
		cancelled = true;
		retrySleeper.signal();
	}

	/**
	 * Opens the index, rebuilding it when needed.
	 */
	public void initAll()
	{
		if (printOut)
			System.out.println(toString() + " initAllBDB");
		openBdb();
	}

	/** Fetches the index (see downloadBdb). */
	public void load()
		throws IOException
	{
		// Only fetches the file; callers then need finishLoading to open the index, which rebuilds
		// from XML if no usable file was fetched.
		downloadBdb();
	}

	/** Opens the fetched index, rebuilding it when needed (see initAll). */
	public void finishLoading()
	{
		initAll();
	}

	/**
	 * Downloads or rebuilds the index file.
	 */
	protected void rebuildBdb()
		throws IOException
	{
		// The download branch runs once; the rebuild branch tries the XML list at most six times
		// (i from 0 to 5), waiting up to 900000 ms, which is 15 minutes, before each retry.
		int RETRY_WAIT_MAX = 900000, MAX_RETRIES_REBUILD_INDEX = 5;
		int i;
		if (printOut)
			System.out.println(toString() + " ReBuild BDB");
		if (!rebuildNeeded)
		{
			// The loop body runs exactly once, since downloadBdb does its own retrying.
			for (;;)
			{
				downloadBdb();
				break;
			}
		}
		else
		{
			String msg1 = resource.getMessage("BS_REBUILD_INDEX");
			String msg2 = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg1);
			String rebuildMsg = msg2;
			LogBackupEvent logBackupEvent = new LogBackupEvent();
			logBackupEvent.message = msg2;
			logBackupEvent.detail = "";
			logBackupEvent.value = -1;

			// The start message goes to the log backup, local info and info channels; the
			// completion message below goes to the same three.
			backupEvent.fireLogBackupEvent(logBackupEvent);
			backupEvent.fireLogLocalInfoEvent(msg2);
			backupEvent.fireLogInfoEvent(msg2);
			for (i = 0;; ++i)
			{
				// Cancel is checked before and after the wait, so a cancel during the wait returns
				// without another attempt; returning early also skips the rebuildAttempts
				// increment.
				if (cancelled)
					return;
				if (i > 0)
					retrySleeper.awaitSignal(RETRY_WAIT_MAX);
				if (cancelled)
					return;
				try
				{
					InputStream inputStream = openRebuildStream();
					try
					{
						parseXml(inputStream);
					}
					finally
					{
						inputStream.close();
					}
					break;
				}
				catch (Exception e)
				{
					if (cancelled)
						return;
					// After the sixth failure (i == 5) the rebuild gives up with an
					// InterruptedIOException carrying the retry count and the last error message.
					if (i == MAX_RETRIES_REBUILD_INDEX)
					{
						msg2 = resource.getMessage("BS_RETRY_REBUILD_INDEX_FAILED",
												   new Integer(MAX_RETRIES_REBUILD_INDEX), e.getMessage());
						InterruptedIOException toThrow = new InterruptedIOException(msg2);
						throw toThrow;
					}
					// Reports the wait in seconds: 900000 / 1000 = 900.
					long retryDelay = (long) RETRY_WAIT_MAX / 1000L;
					msg2 = resource.getMessage("BS_RETRY_BLOCK", new Long(retryDelay));
					backupEvent.fireRetryLogInfoEvent(msg2);
					// QuietException messages are shown only in debug mode; other errors are
					// always logged.
					if (ObcLog.debug || !(e instanceof QuietException))
					{
						msg2 = e.getMessage();
						backupEvent.fireLogInfoEvent(msg2);
					}
				}
			}
			msg2 = resource.getMessage("BS_GENERAL_MSG", rebuildMsg, resource.getMessage("BS_COMPLETE"));
			logBackupEvent.message = msg2;
			logBackupEvent.detail = "";
			logBackupEvent.value = -1;

			backupEvent.fireLogBackupEvent(logBackupEvent);
			backupEvent.fireLogLocalInfoEvent(msg2);
			backupEvent.fireLogInfoEvent(msg2);
			// Cleared only after a completed parse, so a later rebuildBdb downloads the file
			// instead.
			rebuildNeeded = false;
		}

		// Reached after either branch completes; openBdb uses this count to stop rebuilding.
		rebuildAttempts++;
	}

	/**
	 * Open remote stream to get bdb file
	 */
	protected InputStream openRemoteStream()
		throws IOException
	{
		InputStream inputStream;
		// Credentials are read from the context on each call rather than taken from accountName
		// and accountKey.
		ClientCredentials credentials = clientContext.getCredentials();
		String userName = credentials.getUserName();
		String userKey = credentials.getUserKey();
		BackupDestination bDest = new BackupDestination();
		inputStream = BdbDownloader.open(userName, userKey, backupSet.getId(), bDest.getId(), clientContext);
		return inputStream;
	}

	/**
	 * Wraps the validation task for this listing in a checker picked by the backup set's type
	 * name; backupSetType is the listed path, and backupSetFile stays empty unless a type-specific
	 * rule below accepts that path, then goes to the task as its backup set name.
	 */
	private ErrorReportingIterator createTypedBackup(EventHandler eventSource,
													 Iterator it,
													 String backupSetType)
	{
		FileBSetValidator fBackup;
		ErrorReportingIterator iter;
		String backupSetFile = "";
		if ("Lotus Domino".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new MailboxChecker(fBackup);
		}
		else if ("Lotus Notes".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new DatabaseFileChecker(fBackup);
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new LogFileChecker(fBackup);
		}
		else if ("Microsoft Exchange Server".equals(this.backupSet.getType()))
		{
			boolean is2007 = ExchangeBackup.isExchange2007(this.backupSet.getApplicationVersion());

			// An Exchange path accepted by isValidPath is used as is; an empty path on Exchange
			// 2007 becomes "root"; any other path leaves the name empty.
			if (ExchangeBackup.isValidPath(backupSetType, is2007))
				backupSetFile = backupSetType;
			else
			{
				if (is2007 && "".equals(backupSetType))
					backupSetFile = "root";
			}
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new ExchangeLogSetValidator(fBackup, is2007);
		}
		else if ("Microsoft SQL Server".equals(this.backupSet.getType()))
		{
			if (SQLServerBackupManager.isValidInstancePath(backupSetType))
				backupSetFile = backupSetType;
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new DatabaseBackupValidator(fBackup);
		}
		else if ("Microsoft Windows Virtualization".equals(this.backupSet.getType()))
		{
			boolean hasComponent = false;
			// A server path counts only if its listing holds components.xml or writers.xml; a
			// listing error is treated as not found.
			if (MSVMManager.isServerPath(backupSetType))
			{
				try
				{
					hasComponent = containsComponentsFile(backupSetType);
				}
				catch (Exception ex)
				{
					hasComponent = false;
				}

				if (hasComponent)
				{
					backupSetFile = backupSetType;
					serverPathChecked = true;
				}
			}
			else
			{
				String parentPath = FileOps.getParent(backupSetType);
				// A child of a server path is used only while no server path has been accepted on
				// this instance; a path without a parent is skipped.
				if (parentPath != null && !serverPathChecked && MSVMManager.isServerPath(parentPath))
					backupSetFile = backupSetType;
			}
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new MsVmBSetValidator(fBackup);
		}
		else if ("MySQL".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new ComponentChecker(fBackup);
		}
		else if ("Oracle Database Server".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new ExchangeStoreChecker(fBackup);
		}
		else if ("System State".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new com.ixdaria.encryptedio.BackupFileIterator(fBackup);
		}
		else if ("VMware Virtualization".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new com.ixdaria.encryptedio.BackupFileIterator(fBackup);
		}
		else if ("Microsoft Windows System Backup".equals(this.backupSet.getType()))
		{
			fBackup = createFileBackup(eventSource, it, backupSetFile);
			iter = new com.ixdaria.encryptedio.BackupFileIterator(fBackup);
		}
		else
		{
			// Other types use the task itself, cast to ErrorReportingIterator.
			iter = (ErrorReportingIterator) createFileBackup(eventSource, it, backupSetFile);
		}
		return iter;
	}

	/**
	 * For DELETING_FILE_TPLATE, args[0] holds a reason key that is replaced by its resolved text
	 * before the template is filled; the incorrect checksum reason takes args[4] as its parameter.
	 */
	protected String translateMessage(TemplateEvent tm)
	{
		String msgId = tm.getMessageId();
		Object[] args = tm.getArguments();
		if ("DELETING_FILE_TPLATE".equals(msgId))
		{
			if ("DELETE_INCORRECT_CHECKSUM_TPLATE".equals(args[0].toString()))
				args[0] = resource.getMessage("DELETE_INCORRECT_CHECKSUM_TPLATE", args[4].toString());
			else if ("BROKEN_LINK_DELTA_TPLATE".equals(args[0].toString()))
				args[0] = resource.getMessage("BROKEN_LINK_DELTA_TPLATE");
			else if ("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE".equals(args[0].toString()))
				args[0] = resource.getMessage("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE");
			else
				args[0] = resource.getMessage(args[0].toString());
		}
		else if ("BROKEN_LINK_DELTA_TPLATE".equals(msgId))
		{
			// Broken delta links are reported with the CORRUPTED_DELTA_FILE text, using args[0] as
			// file name and args[2] as reason; args[1] is not used.
			String filename = (String) args[0];
			String reason = (String) args[2];
			return resource.getMessage("CORRUPTED_DELTA_FILE",filename,reason);
		}
		else if ("NO_COMPONENTS_XML_TPLATE".equals(msgId) || "NO_WRITERS_XML_TPLATE".equals(msgId))
		{
			// A missing components or writers XML message is joined with its file name through
			// BS_GENERAL_MSG_WITH_SYMBOL.
			String filename = (String) args[0];
			String message = resource.getMessage(msgId);
			return resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", message, filename);
		}
		return resource.getMessage(msgId, args);
	}

	protected InputStream openRebuildStream()
		throws IOException
	{
		InputStream inputStream;
		ClientCredentials credentials = clientContext.getCredentials();
		String userName = credentials.getUserName();
		String userKey = credentials.getUserKey();
		BackupDestination bDest = new BackupDestination();
		// Asks the server for the Current file list through a retrying sender; the reply is
		// checksummed and buffered before parseXml reads it.
		ListFilesRequest transaction = new ListFilesRequest(userName, userKey, backupSet.getId(),
								   "Current", bDest.getId(), clientContext);
		inputStream = new RetryingSender(transaction).openStream();
		ChecksumInputStream chkInputStream = new ChecksumInputStream(inputStream);
		return new BufferedInputStream(chkInputStream);
	}

	/**
	 * Parse XML file to get list of files.
	 */
	public void parseXml(InputStream is)
		throws IOException, ParserConfigurationException, SAXException
	{
		/*
		 * dump out the XML to disk first; then read it back and do stuff on BDB.
		 */
		InputStream savedXmlStream = null;
		// The original stream is read to the end and closed here; is then points at the saved
		// copy, which the outer finally closes.
		if (saveXml)
		{
			File xmlFile = new File(bdbDir, "RemoteBDB_" + bdbTag + ".xml");
			StreamUtil.copyToFile(is, xmlFile.getAbsolutePath());
			is.close();
			backupEvent.fireInfoEvent("BDB XML file \"" + xmlFile.getAbsolutePath() + "\" saved");
			is = savedXmlStream = new FileInputStream(xmlFile);
		}

		if (ObcLog.debug)
			ObcLog.log("FileTreeRemote", "parse tree ", "begin");
		try
		{
			// A cancel here returns before the index is created; the caller still closes the
			// stream.
			if (cancelled)
				return;
			// Creates the index in bdbDir with the same prefix as openBdb, so openBdb later opens
			// what this parse writes.
			BackupFileBdb bdb = new BackupFileBdb(null, bdbDir, getFilePrefix(),
												  indexKeyClass == null
												  ? (indexKeyClass = loadClass("com.ixdaria.encryptedio.BackupFileKey"))
												  : indexKeyClass,
												  indexValueClass == null
												  ? (indexValueClass = loadClass("com.ixdaria.encryptedio.FileEntry"))
												  : indexValueClass,
												  true, true, "rw", 268435584, 512, (short) 128, 320,
												  (byte) 9, 12, 12, Integer.MAX_VALUE, Integer.MIN_VALUE);
			
			// Reading through a UTF-8 Reader means the parser takes these characters and ignores
			// any encoding named in the XML declaration.
			BufferedReader bReader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			InputSource inputSource = new InputSource(bReader);
			// The handler receives this owner, for the progress setters, and the index being
			// built.
			FileTreeHandler hdler = new FileTreeHandler(this, bdb);
			if (ObcLog.debug)
				ObcLog.log("bdbRebuild", "parse", "setValidating");
			SAXParser parser;
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setValidating(false);
			try
			{
				// Looked up by reflection so the code still runs where javax.xml.XMLConstants is
				// absent; the argument to get is ignored for a static field.
				Class security = Class.forName("javax.xml.XMLConstants");
				if (security != null)
					parserFactory.setFeature((String) security.getField("FEATURE_SECURE_PROCESSING").get(new String()),
											 true); // secure processing limits stay on
			}
			catch (Exception ex)
			{ // feature not supported, keep the defaults
			}
			try
			{
				// external entities are never resolved
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception ex)
			{ // feature not supported, keep the defaults
			}
			parser = parserFactory.newSAXParser();
			// A cancel during parser setup closes the new index and returns before parsing.
			if (cancelled)
			{
				bdb.close();
				return;
			}
			try
			{
				if (ObcLog.debug)
					ObcLog.log("bdbRebuild", "parse", "parse");
				parser.parse(inputSource, hdler);
			}
			finally
			{
				// The index is closed after parsing whether the parse succeeds or fails.
				bdb.close();
			}
		}
		catch (SAXException saxen)
		{
			// Adds the last directory and file reached, which are recorded through setLastXmlDir
			// and setLastXmlFile. The original exception is kept as the cause.
			String message = saxen.getMessage() + " LastXMLDir='" +StringUtil.escape(lastXmlDir) + "'" + " LastXMLFile='" +
							 StringUtil.escape(lastXmlFile) + "'";
			throw new SAXException(message, saxen);
		}
		finally
		{
			if (savedXmlStream != null)
				savedXmlStream.close();
		}
	}

	public void flushIndex()
	{
		// Needs an open index; openBdb calls this when printEnabled is set.
		bdbIndex.dump();
	}

	public boolean hasEntries()
	{
		// Needs an open index; bdbIndex is not checked for null.
		return !bdbIndex.isEmpty();
	}

	protected FileBSetValidator createFileBackup(EventHandler eventSource,
												 Iterator it,
												 String backupSetName)
	{
		// Every checker built in createTypedBackup wraps one of these tasks over the Current
		// backup, sharing this instance's filter, credentials and events.
		return (FileBSetValidator) new ValidationDeleteTask(backupSet.getName(),
															backupSet.getId(), "Current", false,
															eventSource, fileFilter, it, backupSetName,
															clientContext, accountName, accountKey,
															backupEvent);
	}

	protected boolean containsComponentsFile(String path)
		throws BfsCopyException
	{
		FileEntry entry;
		Iterator it = openFileIterator(path);
		while (it.hasNext())
		{
			entry = (FileEntry) it.next();
			String fileName = FileOps.getName(entry.getFullPath());
			// Matches on the file name alone, so either file at any path in the listing returns
			// true.
			if ("components.xml".equals(fileName)
				|| "writers.xml".equals(fileName))
				return true;
		}
		return false;
	}

	/*
	 * Hooks for subclasses
	 */
	protected boolean shouldRetry()
	{
		// Subclass hooks: returning false from shouldRetry makes downloadBdb rethrow the first
		// failure, and returning false from isEmptyAllowed makes openBdb treat an empty index as
		// unreadable.
		return true;
	}

	protected boolean isEmptyAllowed()
	{
		return true;
	}

	static Class loadClass(String className)
	{
	try {	
	try { 
		// A missing class becomes a NoClassDefFoundError with the original as its cause, then
		// leaves through rethrow unchecked.
		return Class.forName(className); 
		} 
		catch (ClassNotFoundException e) { 
			throw (new NoClassDefFoundError()) .initCause(e); }
		
		} catch (Throwable t) {
			throw rethrow(t);} 
	}

	static String setLastXmlDir(RemoteBdb owner, String dir)
	{
		// Static so the parse handler can record progress on its owner; returns the value stored.
		return owner.lastXmlDir = dir;
	}

	static String setLastXmlFile(RemoteBdb owner, String file)
	{
		return owner.lastXmlFile = file;
	}
	
	/**
	 * T is inferred as an unchecked type, so the unchecked cast lets any Throwable, checked ones
	 * included, be thrown unchanged; the RuntimeException return type only lets callers write
	 * throw rethrow(t).
	 */
	private static <T extends Throwable>
	RuntimeException rethrow(Throwable t)
	throws T
	{ throw (T)t; }	
}
