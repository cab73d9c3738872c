package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.net.RequestHeaders;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A backup command of one backup set: LOGIN_NAME, PASSWORD, BACKUP_SET, BACKUP_JOB, SEQ (and
 * OTHERS in some forms) plus the entries added to it, each sent as one field FILE1, FILE2 ...
 * whose value is the entry's own fields, and the block data as DATA (Base64).
 * <p>
 * The path getter names of AbstractRemoteRequest go on here in one more chain; the last,
 * getDefaultPath, is the path of a concrete command class.
 */
public abstract class AbstractServerCommand extends AbstractRemoteRequest
{
	protected ObcConfig obcConfig;

	protected ObcConfig obcEnvironment;

	private String firstArg;
	private String secondArg;
	private String thirdArg;
	private String fourthArg;

	private String backupSet = "";
	private String seq = null;

	private ArrayList entries = new ArrayList();

	public AbstractServerCommand(String loginName, String password, ObcConfig config)
	{
		super(loginName, password, config);
		this.obcConfig = config;
		this.obcEnvironment = config;
		this.firstArg = loginName;
		this.secondArg = password;
	}

	public AbstractServerCommand(String loginName, String password, String backupSet, String backupJob,
		int seq, ObcConfig config)
	{
		this(loginName, password, backupSet, backupJob, config);
		setParameter("SEQ", Integer.toString(seq));
		this.seq = Integer.toString(seq);
	}

	public AbstractServerCommand(String loginName, String password, String backupSet, String backupJob,
		int seq, String others, ObcConfig config)
	{
		this(loginName, password, backupSet, backupJob, seq, config);
		setParameter("OTHERS", others);
	}

	public AbstractServerCommand(String loginName, String password, String backupSet, String backupJob,
		String others, ObcConfig config)
	{
		this(loginName, password, backupSet, backupJob, config);
		setParameter("OTHERS", others);
	}

	/**
	 * The user name and password of the account are not sent: the server knows the sender by
	 * LOGIN_NAME and PASSWORD.
	 */
	public AbstractServerCommand(String loginName, String password, String backupSet, String backupJob,
		int seq, String userName, String userPassword, ObcConfig config)
	{
		this(loginName, password, backupSet, backupJob, seq, config);
	}

	public AbstractServerCommand(String loginName, String password, String backupSet, String backupJob,
		int seq, String others, String userName, String userPassword, ObcConfig config)
	{
		this(loginName, password, backupSet, backupJob, seq, others, config);
	}

	private AbstractServerCommand(String loginName, String password, String backupSet, String backupJob,
		ObcConfig config)
	{
		this(loginName, password, config);
		setParameter("BACKUP_SET", backupSet);
		setParameter("BACKUP_JOB", backupJob);
		this.thirdArg = backupSet;
		this.fourthArg = backupJob;
		this.backupSet = backupSet;
	}

	public final String getFirstArg()
	{
		return firstArg;
	}

	public final String getSecondArg()
	{
		return secondArg;
	}

	public final String getThirdArg()
	{
		return thirdArg;
	}

	public final String getFourthArg()
	{
		return fourthArg;
	}

	public final ObcConfig getConfig()
	{
		return config;
	}

	/**
	 * Replaces the sender and backup set fields.
	 */
	public final void setBackupSet(String loginName, String password, String backupSet, String backupJob)
	{
		setParameter("LOGIN_NAME", loginName);
		setParameter("PASSWORD", password);
		setParameter("BACKUP_SET", backupSet);
		setParameter("BACKUP_JOB", backupJob);
		this.thirdArg = backupSet;
		this.fourthArg = backupJob;
		this.backupSet = backupSet;
	}

	public final void setSourceInfo(String loginName, String password, String backupSet, String backupJob)
	{
		setBackupSet(loginName, password, backupSet, backupJob);
	}

	/**
	 * Reads the block to send; the stream is left open for the caller to close.
	 */
	public final void setDataStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[32768];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			out.write(buf, 0, n);
		}
		setBinaryParameter("DATA", out.toByteArray());
	}

	public final void setInputStream(InputStream in) throws IOException
	{
		setDataStream(in);
	}

	/**
	 * Drops the block data.
	 */
	public final void release()
	{
		setParameter("DATA", null);
	}

	/**
	 * The entry's fields as they stand now; it may be cleared and reused after this call.
	 */
	public final void addEntry(RequestHeaders entry)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			entry.writeTo(out);
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
		entries.add(entry);
		setParameter("FILE" + entries.size(), new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	public final void addParam(RequestHeaders entry)
	{
		addEntry(entry);
	}

	public final Iterator getChunkIterator()
	{
		return entries.iterator();
	}

	public final boolean isEmpty()
	{
		return entries.isEmpty();
	}

	/**
	 * Whether no entry has been added yet.
	 */
	public final boolean isBuffered()
	{
		return isEmpty();
	}

	public final void clear()
	{
		for (int i = 1; i <= entries.size(); i++)
		{
			setParameter("FILE" + i, null);
		}
		entries.clear();
		release();
	}

	/**
	 * Size in bytes of the request body as it stands.
	 */
	public final long size()
	{
		return getHeaderSize();
	}

	public final long getRequestSize()
	{
		return size();
	}

	public final long getCommandSize()
	{
		return size();
	}

	/**
	 * Any IOException of the transport leaves undeclared.
	 */
	public InputStream openStream()
	{
		try
		{
			return super.openStream();
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
	}

	public final InputStream sendRequest()
	{
		return openStream();
	}

	protected String getServletPath()
	{
		return getCommandName();
	}

	public String getCommandName()
	{
		return getRequestPath();
	}

	public String getRequestPath()
	{
		return getPermissionPath();
	}

	public String getPermissionPath()
	{
		return getLogFileName();
	}

	public String getLogFileName()
	{
		return buildLogPath();
	}

	public String buildLogPath()
	{
		return getDeletedFilePath();
	}

	public String getDeletedFilePath()
	{
		return getNewFileUrl();
	}

	public String getNewFileUrl()
	{
		return buildNewFileName();
	}

	public String buildNewFileName()
	{
		return getFilePath();
	}

	public String getFilePath()
	{
		return buildRequestUrl();
	}

	public String buildRequestUrl()
	{
		return getCommand();
	}

	public String getCommand()
	{
		return getFileListUrl();
	}

	public String getFileListUrl()
	{
		return getLogFilePath();
	}

	public String getLogFilePath()
	{
		return getLogInfoPath();
	}

	public String getLogInfoPath()
	{
		return getDefaultPath();
	}

	/**
	 * The path of a command class whose subclasses override none of the names above.
	 */
	protected String getDefaultPath()
	{
		return super.getServletPath();
	}

	/**
	 * The path of the named request in the file module, with the query string.
	 */
	protected final String getModulePath(String name)
	{
		return ObcConfig.getPlatform().getFilePath() + name + "." + AppConstants.REQUEST_EXT + getQueryString();
	}

	/**
	 * "?u=...&ver=3.3&os=...&ip=...&bset=...", then "&seq=..." unless the sequence is missing or 0.
	 */
	protected String getQueryString()
	{
		String seqPart = (seq == null || "0".equals(seq)) ? "" : "&seq=" + UrlCodec.encode(seq);
		return super.getQueryString() + "&bset=" + UrlCodec.encode(backupSet) + seqPart;
	}

	protected final String buildQueryString()
	{
		return getQueryString();
	}

	protected final String getCommandSuffix()
	{
		return getQueryString();
	}

	protected final String getSuffix()
	{
		return getQueryString();
	}

	protected final String getFileSuffix()
	{
		return getQueryString();
	}

	protected final String getLogSuffix()
	{
		return getQueryString();
	}

	protected final String getUrlSuffix()
	{
		return getQueryString();
	}

	protected final String getRequestId()
	{
		return getQueryString();
	}

	protected final String getDateSuffix()
	{
		return getQueryString();
	}

	protected final String getNameSuffix()
	{
		return getQueryString();
	}

	protected final String getParameters()
	{
		return getQueryString();
	}

	protected final String getEntryName()
	{
		return getQueryString();
	}

	/**
	 * Reads the first reply line: OK returns, a deleted user stops the backup, anything else is
	 * logged as a server error.
	 */
	public final void send(BackupSetEvent event)
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResponseStream()));
			String line;
			try
			{
				line = reader.readLine();
			}
			finally
			{
				reader.close();
			}
			if ("<Reply><OK/></Reply>".equals(line))
			{
				return;
			}
			else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line))
			{
				event.fireStopByDeleteUserEvent("");
				return;
			}
			event.fireLogErrorEvent(ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", line));
		}
		catch (IOException e)
		{
			event.fireLogErrorEvent(ObcConfig.getRes().getMessage("BS_LOG_SERVER_ERROR", e.getMessage()));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
