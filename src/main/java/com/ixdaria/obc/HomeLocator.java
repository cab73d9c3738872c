package com.ixdaria.obc;

import com.ixdaria.backup.ProfileFetchTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
	public static ArrayList findAppContexts(File appHome) throws IOException
	{
		File homeFile = new File(appHome, "home.txt");
		ArrayList contexts = new ArrayList();
		if (!homeFile.exists())
		{
			return contexts;
		}
		BufferedReader reader = new BufferedReader(new FileReader(homeFile));
		try
		{
			String line = null;
			while ((line = reader.readLine()) != null)
			{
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
		}
		finally
		{
			reader.close();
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
