package com.ixdaria.encryptedio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints or exports the settings of a user's config/config.sys (the login, the server and its
 * proxies, the backup sets' encryption settings), one NAME=value a line, sorted by name.
 */
public class ConfigurationFileLister
{
	private final File settingHome;

	/**
	 * The default user settings location, ".obm" in the user's home.
	 */
	public ConfigurationFileLister()
	{
		this(System.getProperty("user.home") + File.separator + ".obm");
	}

	public ConfigurationFileLister(String settingHome)
	{
		this.settingHome = new File(settingHome);
	}

	private ConfigFile load() throws ObcException, IOException
	{
		ConfigFile config = new ConfigFile(new File(new File(settingHome, "config"), "config.sys"));
		config.load();
		return config;
	}

	public void listAll() throws ObcException, IOException
	{
		print(load(), System.out);
	}

	/**
	 * Exports the settings of the home to the file: a copy in the config.sys format when its name
	 * ends with ".sys", else the lines listAll prints.
	 */
	public static void list(String settingHome, String file) throws ObcException, IOException
	{
		ConfigFile config = new ConfigurationFileLister(settingHome).load();
		if (file.toLowerCase().endsWith(".sys"))
		{
			ConfigFile copy = new ConfigFile(new File(file));
			for (Iterator iter = config.getAttributeEntries().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				copy.setAttribute((String) entry.getKey(), (String) entry.getValue());
			}
			copy.save();
			return;
		}
		PrintStream out = new PrintStream(new FileOutputStream(file), true, "UTF-8");
		try
		{
			print(config, out);
		}
		finally
		{
			out.close();
		}
	}

	private static void print(ConfigFile config, PrintStream out)
	{
		Map sorted = new TreeMap();
		for (Iterator iter = config.getAttributeEntries().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			sorted.put(entry.getKey(), entry.getValue());
		}
		for (Iterator iter = sorted.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			out.println(entry.getKey() + "=" + entry.getValue());
		}
	}
}
