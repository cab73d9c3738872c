package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The user's profile as fetched from the backup server for the session of an ObcConfig.
 */
public class SessionInfo extends ServerSettings
{
	public SessionInfo()
	{
	}

	/**
	 * Reads the profile the server sent (GetProfile reply); a reply that carries a login error
	 * instead of the user is a LoginException.
	 */
	public SessionInfo(ObcConfig owner, InputStream in) throws IOException, GeneralBackupException, LoginException
	{
		super(owner);
		loadProfile(in);
		if (!isLoggedIn())
		{
			throw new LoginException();
		}
	}

	/**
	 * The backup set of the profile with this ID, else the one with this name; null if none.
	 */
	public final BackupSet getBackupSet(String idOrName)
	{
		BackupSet bset = getBackupSetById(idOrName);
		return (bset != null) ? bset : getBackupSetByName(idOrName);
	}

	public final BackupSet getBackupSetById(String id)
	{
		return findBackupSet(true, id);
	}

	public final BackupSet getBackupSetByName(String name)
	{
		return findBackupSet(false, name);
	}

	/**
	 * The last lookup of the tools once getBackupSet found nothing: the set whose ID or name
	 * matches regardless of case; null if none.
	 */
	public final BackupSet findBackupSet(String idOrName)
	{
		ArrayList sets = getBackupSets();
		for (int i = 0; sets != null && i < sets.size(); i++)
		{
			BackupSet bset = (BackupSet) sets.get(i);
			if (idOrName.equalsIgnoreCase(bset.getSessionId()) || idOrName.equalsIgnoreCase(bset.getName3()))
			{
				return bset;
			}
		}
		return null;
	}

	private BackupSet findBackupSet(boolean byId, String value)
	{
		ArrayList sets = getBackupSets();
		for (int i = 0; sets != null && i < sets.size(); i++)
		{
			BackupSet bset = (BackupSet) sets.get(i);
			if ((byId ? bset.getSessionId() : bset.getName3()).equals(value))
			{
				return bset;
			}
		}
		return null;
	}
}
