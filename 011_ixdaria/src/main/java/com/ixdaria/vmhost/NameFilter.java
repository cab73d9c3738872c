/*
 * Decides whether a backup file passes a name filter. The constructor strips wildcard stars from
 * the pattern according to the match mode, replaces backslashes with a separator character for one
 * mail application, and turns the target string into flags for files and directories. accepts
 * applies the pattern to a file's name or, for the two mail application names, to the sender or
 * subject. Modes ending in MatchCase compare exactly; the others lower-case both sides with the
 * given locale.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Locale;

import com.ixdaria.afc.util.StringUtil;

public class NameFilter
{

	public NameFilter()
	{
		// Filtering is off, so every file is accepted.
		this(false, "", "", "", null, "");
	}

	public NameFilter(boolean filtering, String pattern, String matchMode, String target, Locale locale, String appName)
	{
		// A single control character that escapePattern puts in place of each backslash.
		separator = (new Character('\037')).toString();
		matchDirs = false;
		matchFiles = false;
		this.appName = appName;
		this.filtering = filtering;
		this.pattern = normalizePattern(pattern, matchMode);
		// Must run after normalizePattern, because escapePattern reads the pattern field rather
		// than a parameter.
		this.pattern = escapePattern();
		this.matchMode = matchMode;
		this.target = target;
		this.locale = locale;
		applyTargetFlags();
	}

	public boolean isFiltering()
	{
		return filtering;
	}

	/**
	 * An empty pattern stays empty. The contains modes strip one leading and one trailing star
	 * ("*log*" becomes "log"), the endWith modes strip a leading star ("*.txt" becomes ".txt"),
	 * and the startWith modes strip a trailing star. Other modes leave the pattern as given.
	 */
	private String normalizePattern(String pattern, String matchMode)
	{
		if(pattern.length() <= 0)
			return new String("");
		if("contains".equals(matchMode) || "containsMatchCase".equals(matchMode))
		{
			if(pattern.charAt(0) == '*')
				pattern = pattern.substring(1);
			if(pattern.length() > 0 && pattern.charAt(pattern.length() - 1) == '*')
				pattern = pattern.substring(0, pattern.length() - 1);
		} else
		if("endWith".equals(matchMode) || "endWithMatchCase".equals(matchMode))
		{
			if(pattern.charAt(0) == '*')
				pattern = pattern.substring(1);
		} else
		if(("startWith".equals(matchMode) || "startWithMatchCase".equals(matchMode)) && pattern.charAt(pattern.length() - 1) == '*')
			pattern = pattern.substring(0, pattern.length() - 1);
		return pattern;
	}

	/**
	 * Any mode not listed here matches nothing.
	 */
	private boolean matchesName(String name)
	{
		if("exactMatchCase".equals(matchMode))
		{
			if(name.equals(pattern))
				return true;
			else
				return false;
		}
		if("containsMatchCase".equals(matchMode))
		{
			if(name.indexOf(pattern) >= 0)
				return true;
			else
				return false;
		}
		if("startWithMatchCase".equals(matchMode))
		{
			if(name.startsWith(pattern))
				return true;
			else
				return false;
		}
		if("endWithMatchCase".equals(matchMode))
		{
			if(name.endsWith(pattern))
				return true;
			else
				return false;
		}
		if("exact".equals(matchMode))
		{
			if(name.toLowerCase(locale).equals(pattern.toLowerCase(locale)))
				return true;
			else
				return false;
		}
		if("contains".equals(matchMode))
		{
			if(name.toLowerCase(locale).indexOf(pattern.toLowerCase(locale)) >= 0)
				return true;
			else
				return false;
		}
		if("startWith".equals(matchMode))
		{
			if(name.toLowerCase(locale).startsWith(pattern.toLowerCase(locale)))
				return true;
			else
				return false;
		}
		if("endWith".equals(matchMode))
		{
			if(name.toLowerCase(locale).endsWith(pattern.toLowerCase(locale)))
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	/**
	 * A target other than these three sets no flag, and a kind without its flag always passes
	 * accepts.
	 */
	private void applyTargetFlags()
	{
		if("toFileDir".equals(target))
		{
			matchFiles = true;
			matchDirs = true;
		} else
		if("toFile".equals(target))
			matchFiles = true;
		else
		if("toDir".equals(target))
			matchDirs = true;
	}

	/**
	 * A file passes if files are not targeted, the pattern is empty, or the name matches; for the
	 * mail applications, either the sender or the subject may match. Directories follow the same
	 * rule with their name. An entry that is neither file nor directory is rejected while
	 * filtering.
	 */
	public boolean accepts(BackupFile file)
	{
		if(filtering)
		{
			if(file.isFile())
			{
				if("Microsoft Exchange Mail (MAPI)".equals(appName) || "Microsoft Exchange Mail".equals(appName))
				{
					if(!matchFiles || "".equals(pattern) || matchesName(file.getExMailFrom()) || matchesName(file.getExMailSubject()))
						return true;
				} else
				if(!matchFiles || "".equals(pattern) || matchesName(file.getName()))
					return true;
			} else
			if(file.isDir() && (!matchDirs || "".equals(pattern) || matchesName(file.getName())))
				return true;
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Applies only to the first of the two mail application names; the other one keeps its
	 * backslashes.
	 */
	private String escapePattern()
	{
		String escapedPattern = "";
		if("Microsoft Exchange Mail (MAPI)".equals(appName))
		{
			escapedPattern = StringUtil.replace(pattern, "\\", separator);
			return escapedPattern;
		} else
		{
			return pattern;
		}
	}

	private boolean filtering;
	private String pattern;
	private String matchMode;
	private String target;
	private Locale locale;
	private String appName;
	private final String separator;
	private boolean matchDirs;
	private boolean matchFiles;
}
