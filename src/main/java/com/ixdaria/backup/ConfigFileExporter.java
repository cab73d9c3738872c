package com.ixdaria.backup;

import com.ixdaria.encryptedio.ConfigFile;
import com.ixdaria.encryptedio.ObcException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the settings of the configuration utility to a file of the config.sys format or to a
 * plain text file (one NAME=value a line, sorted by name), and reads a config.sys file back.
 */
public class ConfigFileExporter
{
	/** False where the file isn't written. */
	public static boolean exportSystemFile(Map settings, String fileName)
	{
		ConfigFile config = new ConfigFile(new File(fileName));
		for (Iterator iter = settings.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			config.setAttribute((String) entry.getKey(), (String) entry.getValue());
		}
		// ConfigFile reports no write failure: a file that isn't there afterwards is one.
		config.save();
		return config.getFile().isFile();
	}

	/** False where the file can't be written. */
	public static boolean exportTextFile(Map settings, String fileName)
	{
		try
		{
			PrintStream out = new PrintStream(new FileOutputStream(fileName), true, "UTF-8");
			try
			{
				for (Iterator iter = new TreeMap(settings).entrySet().iterator(); iter.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iter.next();
					out.println(entry.getKey() + "=" + entry.getValue());
				}
			}
			finally
			{
				out.close();
			}
			return !out.checkError();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** The settings of a config.sys file; none where it can't be read as one. */
	public static HashMap readConfigFile(String fileName)
	{
		HashMap settings = new HashMap();
		ConfigFile config = new ConfigFile(new File(fileName));
		try
		{
			config.load();
		}
		catch (ObcException e)
		{
			return settings;
		}
		catch (IOException e)
		{
			return settings;
		}
		for (Iterator iter = config.getAttributeEntries().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			settings.put(entry.getKey(), entry.getValue());
		}
		return settings;
	}
}
