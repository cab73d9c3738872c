package com.ixdaria.backup;

import com.ixdaria.encryptedio.DeltaEntry;
import com.ixdaria.encryptedio.DeltaMerger;
import com.ixdaria.encryptedio.FileEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Runs one restore of a backup set from the backup server: it picks the backup job of the restore
 * date, asks the server for the files under the source path in that job (startRestore), downloads
 * each of them under the destination folder (restoreFile; a file kept as a delta is rebuilt from
 * the versions it rests on, see restoreDelta) and ends the restore job (endRestore). Everything is
 * reported through the job listener.
 */
public class RestoreJob extends GuiRestorer
{
	private static final String CANCEL_TYPE = "EncryptingKeyRequestDialogController.CANCEL_TYPE";

	/** The -all choice: files that exist are overwritten. */
	public static final int OVERWRITE_ALL = 2;

	/** The -none choice: files that exist are left as they are. */
	public static final int OVERWRITE_NONE = 4;

	private String login;
	private String password;
	private String encryptingKey;
	private BackupSetInfo session;
	private String sourcePath;
	private String destinationPath;
	private int overwriteMode;
	private String restoreDate;
	private String restoreJobId;
	private boolean skipAll;
	private RestoreOptions filter;

	public RestoreJob(ObcConfig config, String login, String password, String encryptingKey, BackupSetInfo session,
			String sourcePath, String destinationPath, JobListener listener, int overwriteMode, String restoreDate,
			String restoreJobId, boolean setPermission, boolean skipInvalidKey, boolean sync, boolean nssync,
			RestoreOptions filter)
	{
		super(config, login, password, session, listener);
		this.login = login;
		this.password = password;
		this.encryptingKey = encryptingKey;
		this.session = session;
		this.sourcePath = sourcePath;
		this.destinationPath = destinationPath;
		this.overwriteMode = overwriteMode;
		this.restoreDate = restoreDate;
		this.restoreJobId = restoreJobId;
		this.skipAll = skipInvalidKey;
		this.filter = filter;
	}

	/**
	 * Runs the restore in the calling thread. Failures end the job and are reported as errors.
	 */
	public final void startRestore()
	{
		progressListener.fireStartRestore(restoreJobId);
		String stopMessage = res.getMessage("RESTORE_STOP_SUCCESS");
		try
		{
			String backupJob = findBackupJob();
			if (backupJob == null)
			{
				progressListener.fireLogError(res.getMessage("NO_FILE_FOUND_CMD"));
				return;
			}
			progressListener.fireLogInfo(res.getMessage("ONLINE_RESTORE_CMD_DOWNLOADING_FILELIST_MSG"));
			ArrayList files = listFiles(backupJob);
			if (files.isEmpty())
			{
				stopMessage = res.getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR");
				progressListener.fireLogError(res.getMessage("NO_FILE_FOUND_CMD"));
				endRestore(restoreJobId);
				return;
			}
			long totalSize = 0;
			for (int i = 0; i < files.size(); i++)
				totalSize += Long.parseLong(getAttribute((ChecksumEntry) ((ArrayList) files.get(i)).get(0), "S", "0"));
			progressListener.fireSetTotalSize(new Long(totalSize));

			for (int i = 0; i < files.size() && !cancelled; i++)
			{
				ArrayList versions = (ArrayList) files.get(i);
				ChecksumEntry file = (ChecksumEntry) versions.get(0);
				String path = file.getAttribute("N");
				long size = Long.parseLong(getAttribute(file, "S", "0"));
				File target = new File(destinationPath, path);
				if (target.exists() && overwriteMode == OVERWRITE_NONE)
				{
					progressListener.fireLogInfo(res.getMessageWithArg("RESTORE_MGR_FILE_SKIPPED", target.getPath()));
					continue;
				}
				progressListener.fireSetCurrentFileSize(new Long(size));
				try
				{
					Date date = new Date(Long.parseLong(getAttribute(file, "T", "0")));
					if (versions.size() > 1)
						restoreDelta(versions, path, target, date);
					else
						restoreFile(restoreJobId, getAttribute(file, "J", backupJob), path, getAttribute(file, "C", "1"), target, date, "F", "", this, size);
					progressListener.fireLogInfo(res.formatMessage("RESTORE_MGR_FILE_DOWNLOADED", target.getPath(), SizeFormatter.format(size)));
				}
				catch (Exception e)
				{
					// A file skipped for a wrong key is a warning; any other failure ends the restore.
					if (!(e instanceof BackupException2))
						throw e;
					stopMessage = res.getMessage("RESTORE_STOP_SUCCESS_WITH_WARNING");
					progressListener.fireLogWarn(e.getMessage());
				}
			}
			if (cancelled)
				stopMessage = res.getMessage("RESTORE_STOP_BY_USER");
			else if (isSkipped())
				stopMessage = res.getMessage("RESTORE_STOP_SUCCESS_WITH_WARNING");
			endRestore(restoreJobId);
		}
		catch (Exception e)
		{
			stopMessage = res.getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR");
			progressListener.fireLogError(e);
		}
		finally
		{
			progressListener.fireStopRestore(stopMessage);
		}
	}

	/**
	 * The backup job to restore from: the latest one for "Current" or no date, else the latest one
	 * at or before the date (yyyy-MM-dd-HH-mm). Null when the set has none.
	 */
	private final String findBackupJob() throws Exception
	{
		String last = ("".equals(restoreDate) || "Current".equals(restoreDate)) ? null : restoreDate + "-59";
		String found = null;
		Enumeration dates = list("listBackupJobDate", null);
		while (dates.hasMoreElements())
		{
			String date = ((ChecksumEntry) dates.nextElement()).getAttribute("V");
			Enumeration times = list("listBackupJobTime", date);
			while (times.hasMoreElements())
			{
				String job = date + "-" + ((ChecksumEntry) times.nextElement()).getAttribute("V");
				if ((last == null || job.compareTo(last) <= 0) && (found == null || job.compareTo(found) > 0))
					found = job;
			}
		}
		return found;
	}

	/**
	 * The entries of the dates (or of the times of one date) of the set's backup jobs.
	 */
	private final Enumeration list(String service, String date) throws Exception
	{
		HashMap params = new HashMap();
		params.put("LOGIN", login);
		params.put("PWD", password);
		params.put("BSET", session.getId());
		if (date != null)
			params.put("YEARMONTHDAY", date);
		ChecksumEntry root = parseReply(sendPost(baseUrl + service + ".do", params));
		return ((ChecksumEntry) root.getChildren().nextElement()).getChildren();
	}

	/**
	 * Starts the restore job on the server and returns the files it holds under the source path:
	 * of each file its rows, the latest first; a delta comes with the rows it rests on, back to the
	 * full one.
	 */
	private final ArrayList listFiles(String backupJob) throws Exception
	{
		HashMap params = new HashMap();
		params.put("LOGIN", login);
		params.put("PWD", password);
		params.put("BSET", session.getId());
		params.put("BJOB", backupJob);
		params.put("RJOB", restoreJobId);
		params.put("ver", "3.3");
		params.put("S1", sourcePath);
		if (filter != null)
		{
			params.put("useMatching", "F");
			params.put("matchPattern", filter.getMatchPattern());
			params.put("matchType", filter.getMatchType());
			params.put("matchTarget", filter.getMatchTarget());
		}
		ChecksumEntry root = parseReply(sendPost(baseUrl + "startRestore.do", params));
		ArrayList files = new ArrayList();
		for (Enumeration e = root.getChildren(); e.hasMoreElements();)
		{
			ChecksumEntry entry = (ChecksumEntry) e.nextElement();
			if (!"F".equals(entry.getName()) || "T".equals(entry.getAttribute("Y")))
				continue;
			ArrayList last = files.isEmpty() ? null : (ArrayList) files.get(files.size() - 1);
			if (last != null && entry.getAttribute("N").equals(((ChecksumEntry) last.get(0)).getAttribute("N")))
				last.add(entry);
			else
			{
				ArrayList versions = new ArrayList();
				versions.add(entry);
				files.add(versions);
			}
		}
		return files;
	}

	/**
	 * Restores a file kept as a delta: its full version and each delta after it go to temp files
	 * beside the target, and the deltas are merged onto the full version into the target.
	 */
	private final void restoreDelta(ArrayList versions, String path, File target, Date date) throws Exception
	{
		File full = new File(target.getParentFile(), "_restoreFull.tmp");
		File merged = new File(target.getParentFile(), "_restore.tmp");
		ArrayList deltas = new ArrayList();
		try
		{
			// the rows come latest first, the merge takes the deltas oldest first
			for (int i = versions.size() - 1; i >= 0; i--)
			{
				ChecksumEntry row = (ChecksumEntry) versions.get(i);
				String type = getAttribute(row, "Y", "F");
				boolean delta = "D".equals(type) || "I".equals(type);
				File file = delta ? new File(target.getParentFile(), "_restoreDelta" + i + ".tmp") : full;
				restoreFile(restoreJobId, getAttribute(row, "J", ""), path, getAttribute(row, "C", "1"), file, date, delta ? type : "F",
						getAttribute(row, "DJOB", ""), this, Long.parseLong(getAttribute(row, "S", "0")));
				if (delta)
				{
					FileEntry entry = new FileEntry();
					entry.setType(type);
					deltas.add(new DeltaEntry(file, entry));
				}
			}
			BlockRandomAccessFile base = new BlockRandomAccessFile(full, "r", 16, 33554432);
			OutputStream out = null;
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(merged));
				new DeltaMerger(base, null, null, deltas, null).writeTo(out);
			}
			finally
			{
				if (out != null)
					out.close();
				base.close();
			}
			if (FileUtil.exists(target))
				FileUtil.delete(target);
			FileUtil.rename(merged, target);
			setFileTimestamp(target, date.getTime());
		}
		finally
		{
			FileUtil.delete(full);
			FileUtil.delete(merged);
			for (int i = 0; i < deltas.size(); i++)
				FileUtil.delete((File) deltas.get(i));
		}
	}

	/**
	 * The ROOT element of a gzipped XML reply; an Err element in it is thrown.
	 */
	private static ChecksumEntry parseReply(InputStream in) throws Exception
	{
		try
		{
			ChecksumEntry root = (ChecksumEntry) XmlDecoderHelper.parse(new TolerantGzipInputStream(in)).getChildren().nextElement();
			XmlDecoderHelper.checkTagName(root, "ROOT");
			for (Enumeration e = root.getChildren(); e.hasMoreElements();)
			{
				ChecksumEntry child = (ChecksumEntry) e.nextElement();
				if ("Err".equals(child.getName()))
					throw new ObcException(XmlDecoderHelper.getStringTag(child, "Err"));
			}
			return root;
		}
		finally
		{
			in.close();
		}
	}

	private static String getAttribute(ChecksumEntry entry, String name, String defaultValue)
	{
		String value = entry.getAttribute(name);
		return value == null ? defaultValue : value;
	}

	public final String getEncryptingKey()
	{
		return encryptingKey;
	}

	public final void setEncryptingKey(String encryptingKey)
	{
		this.encryptingKey = encryptingKey;
	}

	public final boolean isSkipAll()
	{
		return skipAll;
	}

	public final void setSkipAll(boolean skipAll)
	{
		this.skipAll = skipAll;
	}

	/**
	 * A command-line restore has no one to ask for another key: the file with the wrong key ends
	 * the restore.
	 */
	public final String promptEncryptingKey()
	{
		return CANCEL_TYPE;
	}
}
