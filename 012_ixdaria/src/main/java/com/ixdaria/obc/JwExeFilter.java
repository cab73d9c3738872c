package com.ixdaria.obc;

import java.io.File;
import java.io.FilenameFilter;

/**
 * filter to accept a file if its name ends with jw.exe, ignoring case
 *
 */
class JwExeFilter implements FilenameFilter {
  private final BaseTaskScheduler owner;

  /**
   * construct a filter that accepts only files ending with jw.exe
   *
   * @param owner  the owner instance
   */
  JwExeFilter(BaseTaskScheduler owner) {
    this.owner = owner;
  }

  public final boolean accept(File dir, String name) {
    if (name != null && name.toUpperCase().endsWith("JW.EXE")) {
        return true;
    }

    return false;
  }
}
