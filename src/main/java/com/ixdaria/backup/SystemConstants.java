package com.ixdaria.backup;

import java.io.File;
import java.net.InetAddress;

/**
 * Facts about the platform the scheduler runs on, read once at class load.
 */
public class SystemConstants
{
  public static final String osName = System.getProperty("os.name");
  public static final String javaVendor = System.getProperty("java.vendor");
  public static final String javaVersion = System.getProperty("java.version");

  public static final boolean isWindows = osName.startsWith("Windows");
  public static final boolean isMac = osName.startsWith("Mac");
  public static final boolean isUnix = !isWindows && !isMac;

  /** "true" in the system property leaves -Xrs off the child JVM command. */
  public static final boolean noXrs
    = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.noXrs"));

  /** a "java" on the PATH to fall back on where no JVM is bundled */
  public static final boolean hasSystemJre = onPath(isWindows ? "java.exe" : "java");

  private static final boolean onPath(String program) {
    String path = System.getenv("PATH");
    if (path == null) {
      return false;
    }
    String[] dirs = path.split(File.pathSeparator);
    for (int i = 0; i < dirs.length; i++) {
      if (new File(dirs[i], program).isFile()) {
        return true;
      }
    }
    return false;
  }

  public static final String getComputerName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "";
    }
  }
}
