package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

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
		return findBackupSet("ID", id);
	}

	public final BackupSet getBackupSetByName(String name)
	{
		return findBackupSet("NAME", name);
	}

	private BackupSet findBackupSet(String attribute, String value)
	{
		ArrayList sets = getBackupSets();
		for (int i = 0; sets != null && i < sets.size(); i++)
		{
			Element e = (Element) sets.get(i);
			if (e.getAttribute(attribute).equals(value))
			{
				BackupSet bset = new BackupSet(owner);
				bset.setSessionId(e.getAttribute("ID"));
				bset.setName(e.getAttribute("NAME"));
				bset.setBackupSetType(e.getAttribute("TYPE"));
				return bset;
			}
		}
		return null;
	}
}
