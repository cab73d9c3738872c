package com.ixdaria.obc;

import java.text.NumberFormat;

/**
 * Provides formatting utilities for counts and sizes.
 */
public class SizeFormatter
{
  // == Fields =================================================================
  protected static NumberFormat     wholeNumberFormat        = null;         // the number format without decimals
  /**
   * Both formats are created lazily on first use and then shared by all callers.
   */
  protected static NumberFormat     decimalFormat        = null;         // the number format with one decimal

  // == Methods ================================================================

  /**
   * Shared formatting method for converting counts into ways that take into
   * account singular noun plurals.
   * @param number The value to format
   * @param singular A noun used when the value is 1 or less.
   * @param plural A noun used when the value is greater than 1.
   * @return A formatted string; negative values are shown as "-"
   */
  public final static String formatWithUnit(long number,
                                            String singular,
                                            String plural)
  {
    // Do negatives check (for special case)
    String str = null;
    // Any negative value is shown as "-" and takes the singular noun.
    if (number < 0)
    {
      str = "-";
    }
    else
    {
      str = Long.toString(number);
    }
    str += " "; // Add space for next check
    // Zero and one both take the singular noun, so 0 gives "0" followed by the singular noun.
    if (number > 1)
    {
      return str + plural;
    }
    else
    {
      return str + singular;
    }
  }

  /**
   * Formats the number of days. Formats an integer value to # DAY, # DAYS
   *
   * @param number The integer to format
   * @return A formatted string
   */
  public final static String formatDays(long number)
  {
    return formatWithUnit(number, UIRes.res.getMessage("DAY"), UIRes.res.getMessage("DAYS"));
  }

  /**
   * Formats the number of files. Formats an integer value to # FILE, # FILES.
   *
   * @param number The integer to format
   * @return A formatted string
   */
  public final static String formatFiles(long number)
  {
    // Unlike formatWithUnit, the count is grouped by locale and negatives are printed as numbers.
    String str = NumberFormat.getInstance().format(number) + " ";
    if (number > 1)
    {
      str += UIRes.res.getMessage("FILES");
    }
    else
    {
      str += UIRes.res.getMessage("FILE");
    }
    return str;
  }

  /**
   * Formats the number of errors. Formats an integer value to # ERROR, # ERRORS.
   *
   * @param number The integer to format
   * @return A formatted string
   */
  public final static String formatErrors(long number)
  {
    return formatWithUnit(number, UIRes.res.getMessage("UNIT_ERROR"),  UIRes.res.getMessage("UNIT_ERRORS"));
  }

  /**
   * Formats the number of warnings. Formats an integer value to # WARNING, # WARNINGS.
   *
   * @param number The integer to format
   * @return A formatted string
   */
  public final static String formatWarnings(long number)
  {
    return formatWithUnit(number, UIRes.res.getMessage("UNIT_WARNING"), UIRes.res.getMessage("UNIT_WARNINGS"));
  }

  /**
   * Formats the size in GB, MB, KB or bytes. Kept up to one decimal place.
   *
   * @param size The long value (file size) to format
   * @return A formatted string
   */
  public final static String formatSize(long size)
  {
    if (decimalFormat == null)
    {
      decimalFormat = NumberFormat.getInstance();
      decimalFormat.setMaximumFractionDigits(1);
    }

    // Math.abs lets negative sizes use the same units. The constant 1024 * 1024 * 1024 is
    // 1073741824, which still fits in an int.
    if (Math.abs(size) >= 1024 * 1024 * 1024)
    {
      // Get to 0.1 resolution
      return  decimalFormat.format((float)size / (1024 * 1024 * 1024)) + " GB";
    }
    else if (Math.abs(size) >= 1024 * 1024)
    {
      // Get to 0.1 resolution
      return  decimalFormat.format((float)size/(1024 * 1024)) + " MB";
    }
    else if (Math.abs(size) >= 1024)
    {
      float term = (float)size/1024;
      return decimalFormat.format(term) + " KB";
    }
    else
    {
      // If reached here, showing in bytes
      String unit = " byte";
      // For example, 1 gives "1 byte", 0 gives "0 byte", and 500 gives "500 bytes".
      if (size > 1)
      {
        unit += "s";
      }
      return Long.toString(size) + unit;
    }
  }

  /**
   * Formats the size depending on the OS.
   *
   * <ul>
   * <li>If running in Windows: Display size in Kilobyte, rounded up to an integer number.
   * <li>Otherwise: Display size as in {@link #formatSize(long)}.
   * </ul>
   *
   * @param size The long value (file size) to format
   * @return A formatted string
   */
  public final static String formatSizeByMode(long size)
  {
    // On Windows, sizes are shown as whole, rounded-up KB; elsewhere the largest fitting unit is
    // used.
    if (SystemEnvironment.IS_WINDOWS)
    {
      return formatSizeInKb(size);
    }
    else
    {
      return formatSize(size);
    }
  }

  /**
   * Formats the long value (size) to # KB. Rounded up to nearest integer number.
   *
   * @param size The long value (file size) to format
   * @return A formatted string
   */
  protected final static String formatSizeInKb(long size)
  {
    if (wholeNumberFormat == null)
    {
      wholeNumberFormat = NumberFormat.getInstance();
      wholeNumberFormat.setMaximumFractionDigits(0);
    }

    // Whole kilobytes are counted first, and any remainder adds one. For example, 1025 gives 2 KB
    // and 1024 gives 1 KB.
    float kb = size / 1024;
    if (size % 1024 > 0)
    {
      // For a negative size the remainder is never positive, so no extra kilobyte is added.
      kb += 1;
    }
    return wholeNumberFormat.format(kb) + " KB";
  }
}
