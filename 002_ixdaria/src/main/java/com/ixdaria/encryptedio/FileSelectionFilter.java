/*
 * Decides whether a file entry passes a user-defined name filter. The constructor normalises the
 * pattern once, stripping wildcards that the match type already implies and, for MAPI mail,
 * swapping backslashes for the 0x1F separator, then derives file and directory flags from the
 * target type. accepts applies these to each entry, matching Exchange mail files on sender and
 * subject and other entries on their name.
 */
package com.ixdaria.encryptedio;

import java.util.Locale;

import com.ixdaria.afc.util.StringUtil;

public class FileSelectionFilter
{
	private final String separator = new Character((char)(31)).toString(); /* separator character replacing '\'
	                                                                          in exchange mail (MAPI) patterns.
	                                                                          Hex: 0x1F Digit: 31 */

	private boolean matchDirs = false;
	private boolean matchFiles = false;

	private boolean enabled;

	private String pattern;

	private String matchType;	/*	one of the following:
	 								exact
	 								contains
	 								startWith
	 								endWith
	 								(case insensitive)
	 								exactMatchCase
	 								containsMatchCase
	 								startWithMatchCase
	 								endWithMatchCase
	 								(case sensitive)	*/

	private String targetType;	/*	one of the following:
									toFileDir
	 								toFile
	 								toDir			*/

	private Locale locale;

	private String mailType;

	public FileSelectionFilter()
	{
		// The default filter is disabled, so accepts lets every entry through.
		this(false, "", "", "", null, "");
	}

	public FileSelectionFilter(boolean aEnabled, String aPattern, String aMatchType, String aTargetType, Locale aLocale, String aMailType)
	{
		mailType = aMailType;
		enabled = aEnabled;
		// mailType must be assigned before encodePattern, which reads it; stripWildcards takes the
		// match type as an argument because the field is only assigned afterwards.
		pattern = stripWildcards(aPattern, aMatchType);
		pattern = encodePattern();
		matchType = aMatchType;
		targetType = aTargetType;
		locale = aLocale;
		parseTargetFlags();
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Removes wildcards the match type implies: contains turns *abc* into abc, endWith turns *.txt
	 * into .txt, startWith turns abc* into abc; exact types keep the pattern as given. An empty
	 * pattern returns before any charAt call.
	 */
	private String stripWildcards(String aPattern, String aMatchType)
	{
		String strippedPattern = aPattern;

		if (strippedPattern.length() <= 0)
		{
			return new String("");
		}

		if ("contains".equals(aMatchType) || "containsMatchCase".equals(aMatchType))
		{
			if (strippedPattern.charAt(0) == '*')
			{
				strippedPattern = strippedPattern.substring(1);
			}

			// The length check covers a lone *, which is already empty after the leading strip.
			if (strippedPattern.length() > 0 && strippedPattern.charAt(strippedPattern.length() - 1) == '*')
			{
				strippedPattern = strippedPattern.substring(0, strippedPattern.length() - 1);
			}
		}
		else if ("endWith".equals(aMatchType) || "endWithMatchCase".equals(aMatchType))
		{
			if (strippedPattern.charAt(0) == '*')
			{
				strippedPattern = strippedPattern.substring(1);
			}
		}
		else if ("startWith".equals(aMatchType) || "startWithMatchCase".equals(aMatchType))
		{
			if (strippedPattern.charAt(strippedPattern.length() - 1) == '*')
			{
				strippedPattern = strippedPattern.substring(0, strippedPattern.length() - 1);
			}
		}

		return strippedPattern;
	}

	/**
	 * The case-sensitive types compare the raw strings; the other four lower-case both sides with
	 * the filter locale. An unrecognised match type never matches.
	 */
	private boolean matchesName(String aName)
	{
		if ("exactMatchCase".equals(matchType))
		{
			if (aName.equals(pattern))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if ("containsMatchCase".equals(matchType))
		{
			if (aName.indexOf(pattern) >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		if ("startWithMatchCase".equals(matchType))
		{
			if (aName.startsWith(pattern))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		if ("endWithMatchCase".equals(matchType))
		{
			if (aName.endsWith(pattern))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		if ("exact".equals(matchType))
		{
			if (aName.toLowerCase(locale).equals(pattern.toLowerCase(locale)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		if ("contains".equals(matchType))
		{
			if (aName.toLowerCase(locale).indexOf(pattern.toLowerCase(locale)) >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		if ("startWith".equals(matchType))
		{
			if (aName.toLowerCase(locale).startsWith(pattern.toLowerCase(locale)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		if ("endWith".equals(matchType))
		{
			if (aName.toLowerCase(locale).endsWith(pattern.toLowerCase(locale)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	/*
	*	sets the file / directory match flags from the target type.
	*/
	private void parseTargetFlags()
	{
		// An unknown target type leaves both flags false, which makes accepts let every file and
		// directory through unfiltered.
		if ("toFileDir".equals(targetType))
		{
			matchFiles = true;
			matchDirs = true;
		}
		else
		if ("toFile".equals(targetType))
		{
			matchFiles = true;
		}
		else
		if ("toDir".equals(targetType))
		{
			matchDirs = true;
		}
	}

	/**
	 * A disabled filter accepts everything. An empty pattern, or a target type that does not cover
	 * the entry kind, also accepts it, e.g. toDir passes every file. Only when the pattern applies
	 * must the name, or for Exchange mail the sender or subject, match. An enabled filter rejects
	 * an entry that is neither file nor directory.
	 */
	public boolean accepts(FileEntry aFileEntry)
	{
		if (enabled)
		{
			if (aFileEntry.isFile())	/* check files */
			{
				// Both Exchange mail types match on sender or subject, but only the MAPI type had
				// its backslashes encoded in the constructor.
				if (("Microsoft Exchange Mail (MAPI)".equals(mailType)) || ("Microsoft Exchange Mail".equals(mailType))) /* check exchange mail */
				{
					if (matchFiles && (!("".equals(pattern))))
					{
						if (matchesName(aFileEntry.getExMailFrom()) || matchesName(aFileEntry.getExMailSubject()))
						{
							return true;
						}
					}
					else
					{
						/* do not filter anything */
						return true;
					}
				}
				else
				{
					if (matchFiles && (!("".equals(pattern)))) /* general patten matching */
					{
						if (matchesName(aFileEntry.getName()))
						{
							return true;
						}
					}
					else
					{
						/* do not filter anything */
						return true;
					}
				}
			}
			else
			if (aFileEntry.isDir())	/* check directories */
			{
				if (matchDirs && (!("".equals(pattern))))
				{
					if (matchesName(aFileEntry.getName()))
					{
						return true;
					}
				}
				else
				{
					/* do not filter anything */
					return true;
				}
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/*
	* create a safe pattern that represents '\' with other unreserved character.
	*/
	private String encodePattern()
	{
		// Only the MAPI mail type has backslashes replaced by the 0x1F separator via
		// StringUtil.replace; every other type keeps the pattern unchanged.
		String encodedPattern = "";
		if ("Microsoft Exchange Mail (MAPI)".equals(mailType))
		{
			return StringUtil.replace(pattern, "\\", separator);
		}

		encodedPattern = pattern;

		return encodedPattern;
	}
}
