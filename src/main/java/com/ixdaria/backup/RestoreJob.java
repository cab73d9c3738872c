package com.ixdaria.backup;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Runs one restore of a backup set from the backup server: it picks the backup job of the restore
 * date, asks the server for the files under the source path in that job (startRestore), downloads
 * each of them under the destination folder (restoreFile) and ends the restore job (endRestore).
 * Everything is reported through the job listener.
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
				progressListener.fireLogError(res.getMessage("NO_FILE_FOUND_CMD"));
				return;
			}
			long totalSize = 0;
			for (int i = 0; i < files.size(); i++)
				totalSize += Long.parseLong(getAttribute((ChecksumEntry) files.get(i), "S", "0"));
			progressListener.fireSetTotalSize(new Long(totalSize));

			for (int i = 0; i < files.size() && !cancelled; i++)
			{
				ChecksumEntry file = (ChecksumEntry) files.get(i);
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
					restoreFile(restoreJobId, getAttribute(file, "J", backupJob), path, getAttribute(file, "C", "1"), target,
							new Date(Long.parseLong(getAttribute(file, "T", "0"))), "F", "", this, size);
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
	 * Starts the restore job on the server and returns the files it holds under the source path.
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
			if ("F".equals(entry.getName()) && !"T".equals(entry.getAttribute("Y")))
				files.add(entry);
		}
		return files;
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
