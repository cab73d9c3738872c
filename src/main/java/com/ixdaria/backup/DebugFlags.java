package com.ixdaria.backup;

/**
 * Debug switches of the backup classes, read from system properties at class load.
 * debugMode is also turned on at run time by the scheduler when a file named "debug"
 * is in its home.
 */
public class DebugFlags
{
  public static final boolean enabled
    = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.debug"));
  public static final boolean debugEnabled = enabled;
  public static final boolean traceEnabled
    = enabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.trace"));
  public static final boolean verbose
    = enabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.verbose"));
  public static final boolean LOG_IPC
    = enabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.ipc.debug"));

  public static boolean debugMode = enabled;

  public static final boolean debugEventMode
    = enabled || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.backup.event.debug"));
}
