package com.ixdaria.obc;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.CdpUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The user's profile as the server sends it (CdpUtil), with its backup sets as this package's
 * BackupSet2 and the account's figures under the names the screens read them.
 */
public class UserProfile extends CdpUtil
{
	private final com.ixdaria.obc.core.BackupContext context;

	public UserProfile(com.ixdaria.obc.core.BackupContext context, InputStream in) throws IOException
	{
		super(context, in);
		this.context = context;
	}

	/** The backup sets in the order the profile lists them, each a BackupSet2. */
	public ArrayList getBackupSets()
	{
		ArrayList sets = super.getBackupSets();
		for (int i = 0; i < sets.size(); i++)
		{
			sets.set(i, new BackupSet2(((BackupSet) sets.get(i)).getElement()));
		}
		return sets;
	}

	/** The backup set of that ID, or null. */
	public BackupSet2 getBackupSet(String id)
	{
		return (BackupSet2) super.getBackupSet(id);
	}

	/** The backup set of that ID as the jobs of this package keep one (obc.BackupSet), or null. */
	public com.ixdaria.obc.BackupSet findSet(String id)
	{
		BackupSet2 set = getBackupSet(id);
		return set == null ? null : toBackupSet(set);
	}

	/**
	 * The set of the profile as an obc.BackupSet: its ID, name, type, sources, temporary folder,
	 * database logon and commands run before and after a backup.
	 */
	private com.ixdaria.obc.BackupSet toBackupSet(BackupSet2 set)
	{
		com.ixdaria.obc.BackupSet backupSet = new com.ixdaria.obc.BackupSet(context);
		backupSet.setSessionId(set.getId());
		backupSet.setLabel(set.getName());
		backupSet.setBackupType(set.getType());
		backupSet.setIncludedPaths(set.getSelectedSources());
		backupSet.setExcludedPaths(set.getDeselectedSources());
		backupSet.setTempDir(set.getTempPath());
		backupSet.setDatabaseHost(set.getDbHost());
		backupSet.setPort(set.getDbPort());
		backupSet.setDatabaseUser(set.getDbUser());
		backupSet.setPassword(set.getDbPassword());
		backupSet.setServiceName(set.getServiceName());
		backupSet.setPreCommands(set.getPreCommands());
		backupSet.setPostBackupCommands(set.getPostCommands());
		return backupSet;
	}

	public void saveTo(File file) throws IOException
	{
		saveProfile(file);
	}

	/**
	 * The password the server keeps for the account; the login's when the profile gives none.
	 */
	public String getAccountId()
	{
		String password = user("PASSWORD");
		return "".equals(password) ? getPassword() : password;
	}

	/** The client version the profile is saved with. */
	public void setClientVersion(String version)
	{
		Element user = getUserElement();
		if (user != null)
		{
			user.setAttribute("CLIENT_VERSION", version);
		}
	}

	public String getServerAddress()
	{
		return getHost();
	}

	// the account's figures

	public long getRecycleBinSize()
	{
		return getRecycleSize();
	}

	public long getDataFileCount()
	{
		return userNumber("DATA_FILE");
	}

	public long getRecycleBinFileCount()
	{
		return userNumber("RETAIN_FILE");
	}

	public long getTotalBackupSize()
	{
		return getTotalBackup();
	}

	public long getTotalBackupFileCount()
	{
		return userNumber("TOTAL_UPLOAD_FILE");
	}

	public long getTotalRestoreSize()
	{
		return getTotalRestore();
	}

	public long getTotalRestoreFileCount()
	{
		return userNumber("TOTAL_RESTORE_FILE");
	}
}
