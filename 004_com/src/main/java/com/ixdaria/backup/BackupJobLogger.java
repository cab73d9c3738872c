/*
 * Writes a backup job's log one line per message through an asynchronous writer, and reads those
 * lines back as paged, tag-filtered entries. Each line is a timestamp, a six-character bracketed
 * tag and the message with line feeds and carriage returns turned into spaces. parseLogEntries
 * relies on that layout to split lines. Log files live under the config's log directory, then the
 * job directory, then Backup, named by the log name plus .log. Static helpers list those logs and
 * move a job's loose files into Backup, and startLogging runs the writer on its own thread.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class BackupJobLogger extends AsyncLogWriter {

	protected static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Single line-feed and carriage-return characters, replaced by spaces in every message so an
	 * entry never spans lines.
	 */
	protected static final byte[] lfBytes = { 10 };

	protected static final byte[] crBytes = { 13 };

	protected static final String lfString = new String(lfBytes);

	protected static final String crString = new String(crBytes);

	protected String jobDir;

	protected String logName;

	protected ObcConfig settings;

	protected Thread thread = null;

	/**
	 * Passed to DateUtil when stamping lines; taken from the INI config's hour-in-day setting.
	 */
	protected boolean timestamped = true;

	protected Locale locale;

	public BackupJobLogger(String jobDir, String logName, ObcConfig settings)
	{
		// The path is derived before the fields are set because super must run first, which is why
		// getLogFile is static.
		super(getLogFile(jobDir, logName, settings), -1L, -1, 5000L);

		this.jobDir = jobDir;
		this.logName = logName;
		this.settings = settings;
		this.timestamped = settings.getIniConfig().isHourInDayFormat();
		this.locale = LocaleUtil.toLocale(settings.getConfigStore().getLanguage());
	}

	/**
	 * Writes to the given file, but readLogEntries and getLogFile still resolve the path from
	 * jobDir and logName.
	 */
	public BackupJobLogger(File file, String jobDir, String logName, ObcConfig settings) {
		super(file, -1L, -1, 5000L);

		this.jobDir = jobDir;
		this.logName = logName;
		this.settings = settings;

		this.timestamped = settings.getIniConfig().isHourInDayFormat();
		this.locale = LocaleUtil.toLocale(settings.getConfigStore().getLanguage());
	}

	public static List listBackupLogs(String jobName, ObcConfig settings)
	{
		File logDir = settings.getLogDir();
		File jobLogDir = new File(logDir, jobName);
		File backupLogDir = new File(jobLogDir, "Backup");

		// listFiles gives null when the Backup folder is missing or unreadable, which yields an
		// empty list; otherwise each entry's name is listed with a trailing .log removed.
		File[] files = backupLogDir.listFiles();
		if (files == null)
			return new ArrayList(1);

		ArrayList list = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			list.add(StringUtil.removeSuffix(files[i].getName(), ".log"));
		}
		return list;
	}

	/**
	 * Hidden lines are written like the others but carry the [hide] tag, which parseLogEntries
	 * skips, so they stay in the file yet are never returned.
	 */
	public final void logHide(String msg) {
		msg = StringUtil.replace(msg, lfString, " ");
		msg = StringUtil.replace(msg, crString, " ");

		String result = DateUtil.getCurrentTimestamp(this.locale, this.timestamped) + " " + "[hide]" + " " + msg;

		writeLine(result);
	}

	public final void logInfo(String msg) {
		msg = StringUtil.replace(msg, lfString, " ");
		msg = StringUtil.replace(msg, crString, " ");

		String result = DateUtil.getCurrentTimestamp(this.locale, this.timestamped) + " " + "[info]" + " " + msg;

		writeLine(result);
	}

	public final void logWarn(String msg) {
		msg = StringUtil.replace(msg, lfString, " ");
		msg = StringUtil.replace(msg, crString, " ");

		String result = DateUtil.getCurrentTimestamp(this.locale, this.timestamped) + " " + "[warn]" + " " + msg;

		writeLine(result);
	}

	public final void logError(String msg) {
		msg = StringUtil.replace(msg, lfString, " ");
		msg = StringUtil.replace(msg, crString, " ");

		// Every tag, [erro] included, is six characters, the width parseLogEntries cuts from the
		// tag's opening bracket.
		String result = DateUtil.getCurrentTimestamp(this.locale, this.timestamped) + " " + "[erro]" + " " + msg;

		writeLine(result);
	}

	/**
	 * Reads the path built from jobDir and logName and returns the total number of matching
	 * entries, not just those added.
	 */
	public int readLogEntries(Collection entries, int start, int limit, String tag) throws IOException
	{
		return parseLogEntries(getLogFile(this.jobDir, this.logName, this.settings), entries, start, limit, tag);
	}

	/**
	 * Pages through matching lines: the first start matches are skipped, at most limit are added,
	 * and the return value counts every non-hidden match so callers can size pages; with 30
	 * matches, start 10 and limit 5, matches 11 to 15 are added and 30 is returned. A null or
	 * empty tag matches every tag.
	 */
	public final int parseLogEntries(File file, Collection entries, int start, int limit, String tag)
			throws IOException
	{
		int lastLine = 0;
		int matchCnt = 0;
		int addCnt = 0;

		// Decoded as UTF-8 whatever the platform charset.
		InputStreamReader rdr = new InputStreamReader(new FileInputStream(file), "UTF8");
		BufferedReader reader = new BufferedReader(rdr);
		try {
			String line = "";

			NamedValue entry = null;

			while ((line = reader.readLine()) != null) {
				lastLine++;

				if ("".equals(line.trim()))
					continue;
				int tsLen = 22;
				int tagLen = 6;

				// lines without a leading timestamp continue the previous entry
				if ((line.length() < tsLen + tagLen + 1) || (line.charAt(0) != '[')) {
					// Continuation text met before any entry has been added has nowhere to go and
					// is dropped.
					if (entry == null)
						continue;
					entry.alias = (entry.alias + entry.alias + line);
					continue;
				}
				// For a line shaped like "[ts] [warn] text", ts keeps its brackets, t becomes
				// "[warn]" and msg "text", skipping the "] " after the tag.
				int idx1 = line.indexOf(']');
				String ts = line.substring(0, idx1 + 1);

				int idx2 = line.indexOf('[', idx1);
				String t = "";
				if (idx2 > idx1) {
					t = line.substring(idx2, idx2 + tagLen);
				}

				String msg = "";
				int idx3 = line.indexOf(']', idx2);
				if (idx3 > idx2) {
					msg = line.substring(idx3 + 2);
				}

				// Hidden lines are excluded before counting, so they never affect start, limit or
				// the returned total.
				if ("[hide]".equals(t)) {
					continue;
				}
				if ((tag != null) && (!"".equals(tag)) && (!tag.equals(t)))
				{
					continue;
				}
				matchCnt++;
				if (matchCnt <= start)
					continue;
				// Matches past the limit are still counted so the total stays exact.
				if (addCnt >= limit) {
					continue;
				}

				addCnt++;
				String alias = ts.substring(1, ts.length() - 1);

				entry = new NamedValue(alias, t, msg);
				entries.add(entry);
			}

			return matchCnt;
		}
		finally
		{
			reader.close();
		}
	}

	protected static File getLogFile(String jobDir, String logName, ObcConfig settings) {
		File logDir = settings.getLogDir();
		File jobLogDir = new File(logDir, jobDir);
		File backupLogDir = new File(jobLogDir, "Backup");

		String name = logName + ".log";

		return new File(backupLogDir, name);
	}

	public static void archiveJobFiles(String jobName, ObcConfig settings) {
		File logDir = settings.getLogDir();
		File jobLogDir = new File(logDir, jobName);
		File backupLogDir = new File(jobLogDir, "Backup");

		// Moves each plain file directly in the job's log folder into its Backup subfolder,
		// creating it when needed; subfolders, Backup included, stay put, and nothing happens when
		// the folder is missing or empty.
		if (jobLogDir.exists()) {
			File[] files = jobLogDir.listFiles();
			if (files == null)
				return;
			if (files.length > 0) {
				if (!backupLogDir.exists()) {
					FileUtil.makeDirectoriesRecursive(backupLogDir, true);
				}

				for (int i = 0; i < files.length; ++i) {
					File file = files[i];
					if (!(file.isFile()))
						continue;

					file.renameTo(new File(backupLogDir, file.getName()));
				}
			}
		}
	}

	public File getLogFile() {
		return getLogFile(this.jobDir, this.logName, this.settings);
	}

	/**
	 * Writes what is queued and ends the writer's thread.
	 */
	public void stopLogging() {
		shutdown();
	}

	public void startLogging() {
		String name = "[Thread-BackupJobLogger] [" + this.jobDir + "]" + "[" + this.logName + "]";
		// The thread runs this writer itself, and each call starts another thread at the lowest
		// priority.
		this.thread = new Thread(this, name);
		this.thread.setPriority(1);
		this.thread.start();
	}
}
