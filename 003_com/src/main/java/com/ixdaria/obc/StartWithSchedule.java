package com.ixdaria.obc;

import java.util.ArrayList;

/**
 * A filter rule of type START_WITH with a generated identifier.
 **/
public class StartWithSchedule extends FilterRule
{

  /**
   * Creates an instance with the given property values.
   */
  public StartWithSchedule(String filter,
                           String scheduleIdentifier,
                           boolean includeFiles)
  {
    // The identifier is the current time in milliseconds, so instances created in the same
    // millisecond share it.
    super(Long.toString(System.currentTimeMillis()), filter, scheduleIdentifier, "START_WITH", false, false, true, true, new ArrayList(), includeFiles);
  }

  // == Methods ==========================================================================================

  public final boolean isDefaultResult()
  {
    // A match against this rule never gives a default result.
    return false;
  }
}
