/*
 * Downloads the restore file list from the server and stages each parsed file set in a TempStore,
 * from which nextFileSet takes them back out one at a time. downloadFileSet passes this object to
 * RestoreListCmd.startRestore. parseXml runs a SAX parse with an XmlLoader built around this
 * object. processFileSet stores each file set under a fresh ObjectId and reports its entry sizes
 * to the RestoreTask. nextFileSet removes file sets from the same store and flushes it
 * periodically, closeStore closes it, and run wraps the whole download for a task runner.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.ixdaria.encryptedio.BytesException;

/**
 * Parses the server file list into file sets, keeps each in the TempStore under a new ObjectId key,
 * and hands them out through nextFileSet.
 */
public class FileSetTreeDownloader implements com.ixdaria.afc.util.RunnableTask {
	private static String downloadingMsgKey = "ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG";
	/**
	 * Resolved per instance from the static resources, which are already set here because static
	 * fields are initialized before any instance field.
	 */
	private final String noFileFoundMessage =
		resources.getMessage("NO_FILE_FOUND_CMD");

	private static final ObcRes resources = AppContext.getObcRes();
	/**
	 * Read once when the class loads; only the exact text "true", ignoring case, turns on the
	 * debug output written by log.
	 */
	public static boolean debugEnabled =
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.DownloadFileSetTree.debug"));
	/**
	 * Shared by every instance and created lazily by the first debug message.
	 */
	private static RollingFileLogger logger = null;

	private TempStore store;
	private String lastXmlDir, lastXmlFile;
	XmlLoader xmlHandler = null;

	/**
	 * Used as the message of the InterruptedException thrown by parseXml and handed out through
	 * getInterruptedMessage.
	 */
	private String interruptedMessage = AppContext.getObcRes().getMessage("USER_INTERRUPTED");
	private boolean interrupted = false;
	protected final RestoreTask job;
	private boolean finished = false;
	/**
	 * Set by processFileSet; run checks it to decide whether to warn that no file was found.
	 */
	private boolean fileSetReceived = false;
	private char separator = File.separatorChar;

	public Set seenNames = new HashSet(512);
	/**
	 * Counts the file sets returned by nextFileSet and decides when it flushes the store.
	 */
	private int fetchCount = 0;
	/**
	 * Cached by createStore after the first lookup so that later stores reuse the same Class
	 * objects.
	 */
	static Class rfClass;
	static Class rdClass;

	public FileSetTreeDownloader(final RestoreTask job, final String sourceSignature) {
		// Builds the store in the work directory of the job's source, tied to the given signature.
		this(job, createStore(job.source.getWorkDir(), sourceSignature));
	}

	public FileSetTreeDownloader(final RestoreTask job, final TempStore store) {
		this.job = job;
		this.store = store;
	}

	public static TempStore createStore(final File storeDir, final String sourceSignature) {
		// Each class is looked up by name only on the first call and then reused; if a lookup
		// fails, loadClass turns it into a NoClassDefFoundError. The remaining arguments are
		// passed unchanged.
		return new TempStore(null, storeDir, sourceSignature,
			rfClass == null ? rfClass = loadClass("com.ixdaria.obc.rf") : rfClass,
			rdClass == null ? rdClass = loadClass("com.ixdaria.obc.rd") : rdClass,
			true, true, "rw", 268435584, 440, (short) 110, 320, (byte) 9, 12, 12, 100000, 50000);
	}

	public void processFileSet(rd fileSet) {
		ObjectId key = new ObjectId();
		// The store is written before the sizes are reported, so the file set is already staged
		// when the job sees its sizes.
		store.put(key, fileSet);
		fileSetReceived = true;

		if (fileSet.hasEntries()) {
			// only the first entry is reported as the first one
			boolean isFirstFileEntry = true;
			// Only index 0 is flagged as first; for three entries adjustSent receives true, false,
			// false.
			for (int i = 0; i < fileSet.getEntries().size(); i++) {
				BackupFileEntry bfe = (BackupFileEntry) fileSet.getEntries().get(i);
				long size = bfe.getSize();
				long aoSize = bfe.getAoSize();
				job.adjustSent(true, isFirstFileEntry, size, aoSize);
				isFirstFileEntry = false;
			}
		}
	}

	/**
	 * Returns the next file set from the temporary store and removes it from there.
	 * 
	 * @return the next file set, or null if none is left
	 */
	public rd nextFileSet() {
		// The lookup starts from ObjectId.NONE; a null result means the store has nothing left.
		rd fileSet = (rd) store.getNext(ObjectId.NONE);
		if (fileSet == null) {
			return null;
		}
		try {
			// A removal failure is only printed, and the file set is still returned to the caller.
			store.remove(fileSet);
		}
		catch (BytesException e) {
			System.out.println("dfs=" + fileSet.getName() + " key=" + fileSet.getKey().toString());
			e.printStackTrace();
		}

		// Pre-increment followed by the mask flushes on the 256th, 512th, 768th fetch and so on.
		if ((++fetchCount & 255) == 0) {
			store.flush();
		}
		return fileSet;
	}

	/**
	 * Flushes the temporary store.
	 */
	public void flush() {
		store.flush();
	}

	/**
	 * Synchronized so that concurrent callers close the store one at a time; a null store is
	 * ignored.
	 */
	public synchronized void closeStore() {
		if (store == null) {
			return;
		}
		store.close();
	}

	public void parseXml(final InputStream in)
		throws IOException, InterruptedException, ParserConfigurationException, SAXException {
		try {
			// Checked before any stream or parser is created, so a disabled restore reads nothing.
			if (RunState.isRestoreDisabled()) {
				throw new InterruptedException(interruptedMessage);
			}
			// The bytes are always decoded as UTF-8, because the parser is given a character
			// reader and not the raw stream.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(in, "UTF8"));
			InputSource inputSource = new InputSource(buffer);
			final SAXParserFactory factory = SAXParserFactory.newInstance();

			xmlHandler = new XmlLoader(this, this);
			factory.setValidating(false);
			// Any failure in this lookup is swallowed, and the parse then goes ahead without
			// secure processing.
			try {
				// XMLConstants may be missing on old JDKs, so it is looked up by name
				Class xmlclass = Class.forName("javax.xml.XMLConstants");
				if (xmlclass != null ) {
					Object obj = new String();
					Field f;

					f = xmlclass.getField("FEATURE_SECURE_PROCESSING");
					factory.setFeature( (String) f.get(obj), true );
				}
			} catch (Exception e) {}
			// The three features share one catch, so if an earlier setFeature throws, the later
			// ones are not set.
			try {
				// the file list needs no external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {}

			factory.newSAXParser().parse(inputSource, xmlHandler);
			// The flush and the log close happen only after a parse completes without an
			// exception.
			flush();

			closeLog();

			return;
		}
		catch (SAXException e) {
			String msg = e.getMessage();
			// The last directory and file names are appended only when the failure did not come
			// from a disabled restore.
			if (!RunState.isRestoreDisabled()) {
				msg += " LastXMLDir='" + com.ixdaria.afc.util.StringUtil.escape(lastXmlDir) + "'"
					+ " LastXMLFile='" + com.ixdaria.afc.util.StringUtil.escape(lastXmlFile) + "'";
			}
			// The store is closed before the exception is rethrown, and the new SAXException
			// carries only the message text.
			store.close();
			throw new SAXException(msg);
		}
	}

	public boolean shouldStop(com.ixdaria.afc.util.TaskListener listener) {
		return false;
	}

	public void onFinish() {
	}

	public void run() {
		try {
			downloadFileSet();
			// The warning is given only when hasPendingFiles returns true and processFileSet was
			// never called.
			if (hasPendingFiles() && !fileSetReceived) {
				job.listener.logWarning(noFileFoundMessage);
				job.listener.updateProgress(noFileFoundMessage, "", -1);
			}
		}
		catch (Exception e) {
			// Every exception is printed and swallowed, so the caller learns of a failure only
			// through isFinished and the log.
			e.printStackTrace();
		}
		finally {
			// Runs on success and on failure, so isFinished becomes true either way.
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean hasPendingFiles() {
		return store.isEmpty();
	}

	public void downloadFileSet()
		throws CommandException, IOException, InterruptedException, ParserConfigurationException, SAXException {
		String prefix = resources.getMessage(downloadingMsgKey);
		job.listener.logInfo(prefix);
		job.listener.updateProgress(prefix, "", -1);
		RestoreListCmd lso = new RestoreListCmd(job.host, job.source);
		ProfileData pd = job.host.getProfile();
		// Both conditions must hold: the session's backup set must be enabled and the profile must
		// allow it.
		boolean restoreFlag = pd.getBackupSet(job.sessionMgr.getBackupSetId()).isEnabled() && pd.isAllowed();
		// This downloader is passed as the last argument of startRestore.
		lso.startRestore(job, job.status, restoreFlag, job.options, job.restoreDir.getPath(), this);
		flush();

		// The completion message combines the downloading prefix with the BS_COMPLETE text.
		String msg = resources.getMessage("BS_GENERAL_MSG", prefix, resources.getMessage("BS_COMPLETE"));
		job.listener.logInfo(msg);
		job.listener.updateProgress(msg, "", -1);
	}
	
	public boolean isInterrupted() {
		return interrupted;
	}

	public void setSeparator(final char separator) {
		this.separator = separator;
	}

	public void log(final String msg) {
		if (debugEnabled) {
			if (logger == null) {
				// The path is relative to the working directory, and the size and count arguments
				// are passed unchanged.
				logger = new RollingFileLogger(new File(".\\DownloadFileSetTree.log"), 262144, 10, 5000);
				// The logger runs on its own thread once it is created.
				new Thread(logger, "[Thread][Logger]").start();
			}
			logger.log(msg);
		}
	}

	public void closeLog() {
		if (logger != null)
			logger.close(); // close log file
	}

	public String getDescription() {
		return "";
	}

	/**
	 * Converts a missing class into an unchecked NoClassDefFoundError, keeping the
	 * ClassNotFoundException as its cause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * These static helpers read and write the private state of the instance they are given, for
	 * callers outside this class.
	 */
	static String getInterruptedMessage(FileSetTreeDownloader x0) {
		return x0.interruptedMessage;
	}

	static ObcRes getResources() {
		return resources;
	}

	static boolean wasInterrupted(FileSetTreeDownloader x0) {
		return x0.interrupted;
	}

	/**
	 * Returns the value that was just assigned.
	 */
	static boolean setInterrupted(FileSetTreeDownloader x0, boolean x1) {
		return x0.interrupted = x1;
	}

	static char getSeparator(FileSetTreeDownloader x0) {
		return x0.separator;
	}

}
