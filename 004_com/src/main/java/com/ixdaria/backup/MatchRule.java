/*
 * Decides whether one backup file or folder passes a single name rule. The constructor trims
 * asterisks from the pattern according to the match mode. For the MAPI application type it
 * replaces backslashes with a separator character. It also turns the target type into file and
 * directory flags. accepts then checks the entry's names against the pattern, using either an
 * exact-case comparison or a locale-lowercased one, as the mode selects.
 */
package com.ixdaria.backup;

import java.util.Locale;

public class MatchRule
{
	/**
	 * Character 0x1F, which stands in for backslashes in MAPI patterns.
	 */
	private final String separator = new Character((char) 0x1f).toString();
	
	private boolean enabled;
	private String pattern;
	private String matchMode;
	private String targetType;

	private boolean matchDirectories = false;
	private boolean matchFiles = false;
	
	private Locale locale;
	
	private String appType;

	public MatchRule()
	{
		this(false, "", "", "", null, "");
	}

	public MatchRule(boolean enabled, String pattern, String matchMode, String targetType, Locale loc, String appType)
	{
		super();

		this.appType = appType;
		this.enabled = enabled;

		// The pattern is trimmed before it is escaped. escapeValue reads this.pattern and appType,
		// so appType must already be set.
		this.pattern = normalizePattern(pattern, matchMode);
		this.pattern = escapeValue();
		this.matchMode = matchMode;
		this.targetType = targetType;
		this.locale = loc;

		applyTargetFlags();
	}

	private final String normalizePattern(String pattern, String matchMode)
	{
		// An empty pattern stays empty, and accepts then passes every entry.
		if(pattern.length() <= 0) { return new String(""); }

		// Contains modes lose one asterisk at each end: *log* becomes log. endWith modes lose only
		// a leading one (*.bak becomes .bak), startWith modes only a trailing one, and other modes
		// keep the pattern unchanged.
		if(!"contains".equals(matchMode) && !"containsMatchCase".equals(matchMode))
		{
			if(("endWith".equals(matchMode) || "endWithMatchCase".equals(matchMode)) && pattern.charAt(0) == '*')
			{
				return pattern.substring(1);
			}
			else if(("startWith".equals(matchMode) || "startWithMatchCase".equals(matchMode)) && pattern.charAt(pattern.length() - 1) == '*') { return pattern
					.substring(0, pattern.length() - 1); }
		}
		else
		{
			if(pattern.charAt(0) == '*') pattern = pattern.substring(1);
			// The length check covers a pattern that was a single *, which is empty after the
			// first cut.
			if(pattern.length() > 0 && pattern.charAt(pattern.length() - 1) == '*') pattern = pattern.substring(0, pattern.length() - 1);
		}
		return pattern;
	}

	/**
	 * An unknown mode matches nothing. The modes without MatchCase lowercase both sides with the
	 * rule's locale before comparing.
	 */
	private final boolean matches(String path)
	{
		if("exactMatchCase".equals(matchMode))
		{
			if(path.equals(pattern)) return true;
			return false;
		}
		if("containsMatchCase".equals(matchMode))
		{
			if(path.indexOf(pattern) >= 0) return true;
			return false;
		}
		if("startWithMatchCase".equals(matchMode))
		{
			if(path.startsWith(pattern)) return true;
			return false;
		}
		if("endWithMatchCase".equals(matchMode))
		{
			if(path.endsWith(pattern)) return true;
			return false;
		}

		if("exact".equals(matchMode))
		{
			if(path.toLowerCase(locale).equals(pattern.toLowerCase(locale))) return true;
			return false;
		}
		if("contains".equals(matchMode))
		{
			if(path.toLowerCase(locale).indexOf(pattern.toLowerCase(locale)) >= 0) return true;
			return false;
		}
		if("startWith".equals(matchMode))
		{
			if(path.toLowerCase(locale).startsWith(pattern.toLowerCase(locale))) return true;
			return false;
		}
		if("endWith".equals(matchMode))
		{
			if(path.toLowerCase(locale).endsWith(pattern.toLowerCase(locale))) return true;
			return false;
		}

		return false;
	}

	/**
	 * An unknown target type leaves both flags false, so accepts passes every file and folder.
	 */
	private final void applyTargetFlags()
	{
		if("toFileDir".equals(targetType))
		{
			matchFiles = true;
			matchDirectories = true;
		}
		else if("toFile".equals(targetType))
		{
			matchFiles = true;
		}
		else if("toDir".equals(targetType))
		{
			matchDirectories = true;
		}
	}

	public final boolean accepts(BackupFile file)
	{
		// A disabled rule passes everything. An enabled rule passes a file when files are not
		// targeted, the pattern is empty or the name matches. For the two Exchange types, either
		// the display name or the original name may match. An entry that is neither a file nor a
		// directory fails.
		if(enabled)
		{
			if(file.isFile())
			{
				if("Microsoft Exchange Mail (MAPI)".equals(appType) || "Microsoft Exchange Mail".equals(appType))
				{
					if(!matchFiles || "".equals(pattern) || matches(file.getDisplayName()) || matches(file.getOriginalName())) { return true; }

				}
				else
				{
					if(!matchFiles || "".equals(pattern) || matches(file.getName())) { return true; }
				}
			}
			else if(file.isDirectory())
			{
				if(!matchDirectories || "".equals(pattern) || matches(file.getName())) { return true; }
			}
			return false;
		}
		return true;
	}

	private final String escapeValue()
	{
		if("Microsoft Exchange Mail (MAPI)".equals(appType))
		{
			return StringUtil.replaceAll(pattern, "\\", separator);
		}

		return pattern;

	}

}
