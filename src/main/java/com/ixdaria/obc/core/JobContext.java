package com.ixdaria.obc.core;

import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.encryptedio.CdpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * The context the desktop client and its jobs run in: the installation path and the data path.
 */
public class JobContext extends AppContext
{
	/** The user's profile of the last login; null before one. */
	private AccountInfo userProfile;

	/** Whether the profile came from the backup server in this session. */
	private boolean connected;

	/** The engine's context of this job context; null before first use. */
	private BackupContext backupContext;

	/** The job context made last: the one the desktop's jobs run in. */
	private static JobContext current;

	/** Debug aid: a restore then writes each file's permissions beside it in the debug folder. */
	public static boolean debugPermission = Boolean.getBoolean("com.ixdaria.obc.core.JobContext.debugPermission");

	public JobContext(String path)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path);
		current = this;
	}

	public JobContext(String path, String dataPath)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path, dataPath);
		current = this;
	}

	public static JobContext getCurrent()
	{
		return current;
	}

	/**
	 * Key of the message a job's log starts with.
	 */
	public String getStartMessageKey()
	{
		return getMessageKey();
	}

	/**
	 * Whether the client runs to generate a backup for another machine rather than for the user;
	 * the desktop never does.
	 */
	public boolean isGenerateMode()
	{
		return false;
	}

	public AccountInfo getUserProfile()
	{
		return userProfile;
	}

	/**
	 * A new profile (a login, a reload after a save) also makes the engine's context anew from it.
	 */
	public synchronized void setUserProfile(AccountInfo userProfile)
	{
		this.userProfile = userProfile;
		backupContext = null;
	}

	public AccountInfo getAccountInfo()
	{
		return userProfile;
	}

	public void setAccountInfo(AccountInfo accountInfo)
	{
		setUserProfile(accountInfo);
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Whether the user is logged in to the backup server: the profile came from it.
	 */
	public boolean isAuthenticated()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	/**
	 * Only the multi-set edition lets a job pick among several backup sets; the other works on
	 * the first.
	 */
	public boolean isBackupSetSelectable()
	{
		return isObm();
	}

	/**
	 * The engine's context on the same installation and data paths: the desktop's jobs run the
	 * engine's backup commands in it.
	 */
	public BackupContext newBackupContext()
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		return new BackupContext(getCanonicalDir().getPath(), getDataDir().getPath());
	}

	/**
	 * The engine's context of this job context, with the profile the job context holds, made on
	 * first use and kept: the desktop's own backup command hands it to the engine's tasks.
	 */
	public synchronized BackupContext getBackupContext()
	{
		if (backupContext == null)
		{
			try
			{
				backupContext = newBackupContext();
				// the engine reads the account's settings from the profile this context logged in with,
				// not from the older one a last run saved in the home
				if (userProfile != null)
				{
					ByteArrayOutputStream xml = new ByteArrayOutputStream();
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(userProfile.getProfile()), new StreamResult(xml));
					backupContext.setProfile(new CdpUtil(backupContext, new ByteArrayInputStream(xml.toByteArray())));
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return backupContext;
	}

	/**
	 * A new set of the type, named "BackupSet" until the caller names it, working in the default
	 * temporary folder.
	 */
	public BackupSetInfo newBackupSet(String type)
	{
		BackupSetInfo backupSet = new BackupSetInfo(this, null);
		backupSet.setName("BackupSet");
		backupSet.setType(type);
		backupSet.getElement().setAttribute("TEMP_DIR", getDefaultTempDir().getPath());
		return backupSet;
	}
}
