package com.ixdaria.obc;

import com.ixdaria.encryptedio.DecodingInputStream;
import com.ixdaria.obc.core.ObcHome;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A call to the backup server made for one home. run() makes it and prints a failure.
 */
public abstract class ServerCommand implements Runnable
{
	protected ResourceMessages messages = new ResourceMessages("ObcCoreRes");

	protected ObcHome home;

	public ServerCommand(ObcHome home)
	{
		this.home = home;
	}

	public abstract void run();

	private static ArrayList loadBackupSets(ObcHome home) throws ProfileException, ClientVersionException, InvalidPasswordException, UserNotFoundException,
			AccountSuspendedException, ServerBusyException, IOException
	{
		InputStream in = new DecodingInputStream(new FileInputStream(home.getProfileFile()));
		try
		{
			return new ProfileResponse(home, in).getBackupSets();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Rewrites config/BsList.ini from the saved profile: one "id=name" line per backup set.
	 */
	protected static void reloadBackupSets(ObcHome home) throws ProfileException, ClientVersionException, InvalidPasswordException, UserNotFoundException,
			AccountSuspendedException, ServerBusyException, IOException
	{
		ArrayList sets = loadBackupSets(home);
		BufferedWriter w = new BufferedWriter(new FileWriter(new File(home.getProfileFile().getParentFile(), "BsList.ini")));
		try
		{
			for (int i = 0; i < sets.size(); i++)
			{
				Element bs = (Element) sets.get(i);
				w.write(bs.getAttribute("ID") + "=" + bs.getAttribute("NAME"));
				w.newLine();
			}
		}
		finally
		{
			w.close();
		}
	}

	/**
	 * Rewrites config/LogoutBset.ini from the saved profile: one "id,type,name" line per set that
	 * runs at logout. With no such set the file is deleted.
	 */
	protected static void reloadTriggers(ObcHome home) throws ProfileException, ClientVersionException, InvalidPasswordException, UserNotFoundException,
			AccountSuspendedException, ServerBusyException, IOException
	{
		ArrayList sets = loadBackupSets(home);
		File f = new File(home.getProfileFile().getParentFile(), "LogoutBset.ini");
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < sets.size(); i++)
		{
			Element bs = (Element) sets.get(i);
			if ("Y".equals(bs.getAttribute("ENABLED_LOGOUT_BACKUP")))
			{
				lines.append(bs.getAttribute("ID")).append(",").append(bs.getAttribute("TYPE")).append(",").append(bs.getAttribute("NAME")).append(System.getProperty("line.separator"));
			}
		}
		if (lines.length() == 0)
		{
			f.delete();
			return;
		}
		FileWriter w = new FileWriter(f);
		try
		{
			w.write(lines.toString());
		}
		finally
		{
			w.close();
		}
	}

	/**
	 * Reads config/config.sys again.
	 */
	protected static void reloadSettings(ObcHome home) throws IOException
	{
		home.getSettings().reload();
	}
}
