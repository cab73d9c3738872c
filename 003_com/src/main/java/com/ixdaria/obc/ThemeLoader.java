/*
 * Loads the application's Theme from a look-and-feel XML file in the configuration directory and
 * caches it in a static field. getLookAndFeel loads only on first use, while loadLookAndFeel
 * reloads on every call and replaces the cache. A missing context, directory or file, or any
 * failure while parsing, yields a default Theme instead of an exception.
 */
package com.ixdaria.obc;

import java.io.File;

public class ThemeLoader
{
	/**
	 * This cache is shared by all callers and is set both by getLookAndFeel and by every direct
	 * loadLookAndFeel call.
	 */
	private static Theme lookAndFeel = null;
	
	public final static Theme getLookAndFeel()
	{
		if (lookAndFeel != null)
		{
			return lookAndFeel;
		}
		else
		{
			lookAndFeel = loadLookAndFeel();
			
			return lookAndFeel;
		}
	}
	
	/**
	 * Returns null without a context or an existing config directory. In free mode a
	 * "free."-prefixed file is preferred if it exists; otherwise the prefixed name is returned
	 * even if that file is absent, which the caller checks.
	 */
	public final static File findLookAndFeelFile()
	{
		BackupContext context = ServerMode.getContext();
		if (context == null) return null;
		File dir = context.getConfigDir();
		if (dir == null || !dir.exists()) return null;
		
		String lookAndFeelFileName = ServerMode.addPrefix("lookandfeel.xml");
		File lookAndFeelFile = null;
		
		if (LoginGuard.isFreeMode())
		{
			lookAndFeelFile = new File(dir, "free." + lookAndFeelFileName);
			lookAndFeelFile = lookAndFeelFile.exists() ? lookAndFeelFile : null;
		}
		
		if (lookAndFeelFile != null) return lookAndFeelFile;
		
		return new File(dir, lookAndFeelFileName);
	}
	
	public final static Theme loadLookAndFeel()
	{
		File iconfile = findLookAndFeelFile();
		
		if (iconfile == null || !iconfile.exists()) return new Theme();
			
		Theme result = null;
		
		try 
		{
			result = new Theme(iconfile);
		}
		catch (Exception e) 
		{
			// Any exception is only printed, and the null result then falls back to a default
			// Theme.
			System.out.println(e.getMessage());
		}
			
		if (result == null) 
			result = new Theme();
		
		lookAndFeel = result;
		
		return result;
	}
}
