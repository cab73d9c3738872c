package com.ixdaria.obc.core;

import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.BackupSetInfo;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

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

	public JobContext(String path)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path);
	}

	public JobContext(String path, String dataPath)
		throws IOException,
		ParserConfigurationException,
		SAXException
	{
		super(path, dataPath);
	}

	public AccountInfo getUserProfile()
	{
		return userProfile;
	}

	public void setUserProfile(AccountInfo userProfile)
	{
		this.userProfile = userProfile;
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
	 * A new set of the type, named "BackupSet" until the caller names it.
	 */
	public BackupSetInfo newBackupSet(String type)
	{
		BackupSetInfo backupSet = new BackupSetInfo(this, null);
		backupSet.setName("BackupSet");
		backupSet.setType(type);
		return backupSet;
	}
}
