package com.ixdaria.obc;

import com.ixdaria.backup.ProfileFetchTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The user homes of an application home: those its home.txt lists, one a line.
 */
public class HomeLocator
{
	/**
	 * One AppContext for each user home of home.txt, in file order. Blank lines and homes whose
	 * settings cannot be read are left out, as BackupContextLoader.loadAll leaves them out.
	 */
	public static ArrayList findAppContexts(File appHome)
	{
		ArrayList homes = getAdditionalDirs(appHome);
		ArrayList contexts = new ArrayList();
		for (int i = 0; i < homes.size(); i++)
		{
			String line = (String) homes.get(i);
			if (line.trim().length() == 0)
			{
				continue;
			}
			try
			{
				contexts.add(new AppContext(appHome.getAbsolutePath(), line));
			}
			catch (Exception e)
			{
				System.err.println("[HomeLocator.findAppContexts] Home '" + line + "' left out. Reason=" + e);
			}
		}
		return contexts;
	}

	/**
	 * The lines of home.txt, as ProfileFetchTask.readHomeFile reads them.
	 */
	public static ArrayList getAdditionalDirs(File appHome)
	{
		return ProfileFetchTask.readHomeFile(appHome);
	}
}
