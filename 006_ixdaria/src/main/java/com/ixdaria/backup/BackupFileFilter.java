package com.ixdaria.backup;

import java.util.Locale;

/**
 * This class provides a filter that tests whether or not a BackupFile meets certain specified criteria.
 */
public class BackupFileFilter
{
  // private members

  private final String separator = new Character((char) 31).toString();
  private boolean matchDirectories = false;
  private boolean matchFiles = false;

  private boolean include; // whether to include or exclude
  private String pattern; // match filter pattern
  private String matchMode; // match mode (e.g. "exact" or "contains")
  private String targetType; // type to match
  private Locale locale;

  private java.lang.String applicationName;

  public BackupFileFilter()
  {
    // include is false, so this filter accepts every entry.
    this(false, "", "", "", (Locale)null, "");
  }

  /*
    Constructs a BackupFileFilter with specified criteria.

      This filter tests whether or not a BackupJob

      *  includes or excludes the target,
      *  the target matches the given pattern

          * in case or no case exactly or contains the pattern
          * starting with or ending with the pattern
      *  of any target type.

  */
  public BackupFileFilter(boolean include, String pattern, String matchMode, String targetType, Locale locale, String applicationName)
  {
    this.applicationName = applicationName;
    this.include = include;
    // escapePattern reads this.pattern, so the normalized value must be stored first.
    this.pattern = normalizePattern(pattern, matchMode);
    this.pattern = escapePattern();
    this.matchMode = matchMode;
    this.targetType = targetType;
    this.locale = locale;
    parseTargetType();
  }

/*
    Test whether or not we are including or excluding entries that match
*/
  public boolean getInclude()
  {
    return include;
  }

  /*
  * Removes any extraneous wildcards from the pattern.
  */
  private String normalizePattern(String pattern, String matchMode)
  {
    // Strips at most one '*' per end, and only at the ends the mode implies. For contains, "*abc*"
    // becomes "abc", a lone "*" becomes "", and "**a" becomes "*a".
    if (pattern.length() <= 0)
    {
      return new String("");
    }

    if ("contains".equals(matchMode) || "containsMatchCase".equals(matchMode))
    {
      if (pattern.charAt(0) == '*')
      {
        pattern = pattern.substring(1);
      }
      if ((pattern.length() > 0) &&
          (pattern.charAt(pattern.length() - 1) == '*'))
      {
        pattern = pattern.substring(0, pattern.length() - 1);
      }
    }
    else if ("endWith".equals(matchMode) ||
             "endWithMatchCase".equals(matchMode))
    {
      if (pattern.charAt(0) == '*')
      {
        pattern = pattern.substring(1);
      }
    }
    else if ("startWith".equals(matchMode) ||
             "startWithMatchCase".equals(matchMode))
    {
      if  (pattern.charAt(pattern.length() - 1) == '*')
      {
        pattern = pattern.substring(0, pattern.length() - 1);
      }
    }

    return pattern;
  }

  /*
  * Tests whether or not a field matches the pattern.
  */
  private boolean matchesPattern(String field)
  {
    // MatchCase modes compare as is. The other modes lowercase both sides with the filter's
    // locale, so they need one. An unknown mode never matches.
    if ("exactMatchCase".equals(matchMode))
    {
      if (field.equals(pattern))
      {
        return true;
      }
      return false;
    }
    else if ("containsMatchCase".equals(matchMode))
    {
      if (field.indexOf(pattern) >= 0)
      {
        return true;
      }
      return false;
    }
    else if ("startWithMatchCase".equals(matchMode))
    {
      if (field.startsWith(pattern))
      {
        return true;
      }
      return false;
    }
    else if ("endWithMatchCase".equals(matchMode))
    {
      if (field.endsWith(pattern))
      {
        return true;
      }
      return false;
    }
    else if ("exact".equals(matchMode))
    {
      if (field.toLowerCase(locale).equals(pattern.toLowerCase(locale)))
      {
        return true;
      }
      return false;
    }
    else if ("contains".equals(matchMode))
    {
      if (field.toLowerCase(locale).indexOf(pattern.toLowerCase(locale)) >= 0)
      {
        return true;
      }
      return false;
    }
    else if ("startWith".equals(matchMode))
    {
      if (field.toLowerCase(locale).startsWith(pattern.toLowerCase(locale)))
      {
        return true;
      }
      return false;
    }
    else if ("endWith".equals(matchMode))
    {
      if (field.toLowerCase(locale).endsWith(pattern.toLowerCase(locale)))
      {
        return true;
      }
      return false;
    }
    return false;
  }

  /*
  * Sets which kinds of entries the pattern is applied to.
  */
  private void parseTargetType()
  {
    // An unknown target type leaves both flags false, so an include filter then accepts every mail
    // item and directory.
    if ("toFileDir".equals(targetType))
    {
      matchDirectories = true;
      matchFiles = true;
    }
    else if ("toFile".equals(targetType))
    {
      matchFiles = true;
    }
    else if ("toDir".equals(targetType))
    {
      matchDirectories = true;
    }
  }

  /**
   * In include mode only mail items (governed by matchFiles) and directories can pass; every other
   * entry is rejected. An empty pattern accepts any item of a targeted kind.
   */
  public boolean accepts(BackupFileEntry bfi)
  {
    if (include)
    {
      if (bfi.isMailItem()) {
        if ("Microsoft Exchange Mail (MAPI)".equals(applicationName) ||
            "Microsoft Exchange Mail".equals(applicationName)) {
          if ((! matchFiles) ||
              ("".equals(pattern)) ||
              (matchesPattern(bfi.getSubject())) ||
              (matchesPattern(bfi.getRecipient()))) {
            return true;
          }
        } else {
          if ((! matchFiles) ||
              ("".equals(pattern)) ||
              (matchesPattern(bfi.getName()))) {
            return true;
          }
        }
      } else if (bfi.isDirectory()) {
        if ((! matchDirectories) ||
            ("".equals(pattern)) ||
            (matchesPattern(bfi.getName()))) {
          return true;
        }
      }

      return false;
    }
    // a non-including filter accepts every entry
    return true;
  }

  /*
  * Only patterns for MAPI mail are rewritten.
  */
  private String escapePattern() {
    String tPattern = "";

    // Only this exact name is rewritten, though accepts treats both Exchange names alike.
    // Backslashes become the char 31 separator.
    if ("Microsoft Exchange Mail (MAPI)".equals(applicationName)) {
      tPattern = com.ixdaria.afc.util.StringUtil.replace(pattern, "\\", separator);
    } else {
      tPattern = pattern;
    }

    return tPattern;
  }
}
