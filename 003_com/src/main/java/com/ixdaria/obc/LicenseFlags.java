/*
 * Platform flags computed once, at class load, from JVM system properties: vendor, Java version,
 * CPU architecture, OS name and version, and user. The static initializer then merges an
 * embedded-jvm.properties file, from the class path or from java.home/lib, into the system
 * properties and sets the two non-final flags afterwards. Static fields initialize in textual
 * order, so every final flag above the static block is computed before that file is loaded. Only
 * IS_HEADLESS and IS_UBS_ENV can see values that the file supplies.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class LicenseFlags extends ObcBase
{
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public static final String JAVA_VERSION   = System.getProperty("java.version");
  public static final String JAVA_VENDOR    = System.getProperty("java.vendor");
  /**
   * Vendor checks are prefix matches. The IBM check is case-insensitive; the Sun check is not.
   */
  public static final boolean IS_SUN_JVM    = JAVA_VENDOR.startsWith("Sun");
  public static final boolean IS_IBM_JVM    = JAVA_VENDOR.toUpperCase().startsWith("IBM");
  public static final boolean IS_JAVA_11    = JAVA_VERSION.startsWith("1.1");
  public static final boolean IS_JAVA_12    = JAVA_VERSION.startsWith("1.2");
  public static final boolean IS_JAVA_13    = JAVA_VERSION.startsWith("1.3");
  public static final boolean IS_JAVA_14    = JAVA_VERSION.startsWith("1.4");
  public static final boolean IS_JAVA_15    = JAVA_VERSION.startsWith("1.5");
  public static final boolean IS_JAVA_16    = JAVA_VERSION.startsWith("1.6");

  public static final String USER_NAME      = System.getProperty("user.name");
  public static final String OS_ARCH        = System.getProperty("os.arch");

  public static final boolean IS_I386   = OS_ARCH.equals("i386");
  public static final boolean IS_AMD64  = OS_ARCH.equals("amd64");
  public static final boolean IS_X86_64 = OS_ARCH.equals("x86_64");
  /**
   * True for any architecture ending in "86", such as "i386" or "x86"; "amd64" and "x86_64" do not
   * match.
   */
  public static final boolean IS_X86_32 = OS_ARCH.endsWith("86");
  public static final boolean IS_64BIT_X86 = (IS_AMD64 || IS_X86_64);
  public static final boolean IS_PPC = OS_ARCH.equals("ppc");
  public static final boolean IS_PPC64 = OS_ARCH.equals("ppc64");
  public static final boolean IS_IA64 = OS_ARCH.toLowerCase().startsWith("ia64");
  public static final boolean IS_ARM = OS_ARCH.startsWith("arm");
  public static final boolean IS_SPARC = OS_ARCH.startsWith("sparc");
  public static final boolean IS_SPARCV9 = OS_ARCH.startsWith("sparcv9");
  /**
   * Also counts any architecture string containing "sparcv9", which IS_SPARCV9 only tests as a
   * prefix.
   */
  public static final boolean IS_64BIT = (IS_AMD64 || OS_ARCH.indexOf("sparcv9") != -1 || IS_X86_64 || IS_PPC64 || IS_IA64);

  public static final String USER_HOME      = System.getProperty("user.home");
  public static final String USER_DIR       = System.getProperty("user.dir");
  public static final String OS_NAME        = System.getProperty("os.name");
  public static final String OS_VERSION     = System.getProperty("os.version");

  public static final boolean IS_WINDOWS      = OS_NAME.startsWith("Windows");
  public static final boolean IS_WINDOWS_95   = IS_WINDOWS && OS_NAME.indexOf("95") != -1;
  public static final boolean IS_WINDOWS_98   = IS_WINDOWS && OS_NAME.indexOf("98") != -1;
  public static final boolean IS_WINDOWS_ME   = IS_WINDOWS && OS_NAME.indexOf("Me") != -1;
  public static final boolean IS_WINDOWS_9X   = IS_WINDOWS_95 || IS_WINDOWS_98 || IS_WINDOWS_ME;
  /**
   * An NT name with an OS version starting with "6" is not counted as NT.
   */
  public static final boolean IS_WINDOWS_NT   = IS_WINDOWS && OS_NAME.indexOf("NT") != -1 && !OS_VERSION.startsWith("6");
  public static final boolean IS_WINDOWS_2000 = IS_WINDOWS && OS_NAME.indexOf("2000") != -1;
  public static final boolean IS_WINDOWS_XP   = IS_WINDOWS && OS_NAME.indexOf("XP") != -1;
  public static final boolean IS_WINDOWS_2003 = IS_WINDOWS && OS_NAME.indexOf("2003") != -1;
  public static final boolean IS_WINDOWS_2008 = IS_WINDOWS && OS_NAME.indexOf("2008") != -1;
  public static final boolean IS_WINDOWS_VISTA = IS_WINDOWS && OS_NAME.indexOf("Vista") != -1;
  /**
   * Matches any Windows name containing "7", or a name containing "Vista" with version "6.1".
   */
  public static final boolean IS_WINDOWS_7    = IS_WINDOWS && (OS_NAME.indexOf("7") != -1 || (OS_NAME.indexOf("Vista") != -1 && OS_VERSION.equals("6.1")));
  public static final boolean IS_WINDOWS_2008_R2 = IS_WINDOWS && OS_NAME.indexOf("2008") != -1 && OS_VERSION.equals("6.1");
  /**
   * A Vista name with version "6.1" is shown as "Windows 7"; every other name passes through
   * unchanged.
   */
  public static final String OS_DISPLAY_NAME  = (OS_NAME.indexOf("Vista") != -1 && OS_VERSION.equals("6.1")) ? "Windows 7" : OS_NAME;

  public static final boolean IS_WINDOWS_NT_OR_LATER = IS_WINDOWS && !IS_WINDOWS_9X;
  /**
   * Excludes 9x and NT, so "2000 or later" is simply any remaining Windows.
   */
  public static final boolean IS_WINDOWS_2000_OR_LATER = IS_WINDOWS && !IS_WINDOWS_9X && !IS_WINDOWS_NT;
  public static final boolean IS_WINDOWS_XP_OR_LATER = IS_WINDOWS && !IS_WINDOWS_9X && !IS_WINDOWS_NT && !IS_WINDOWS_2000;


  /**
   * Not final, because they are set in the static block after the embedded properties are merged.
   */
  public static boolean IS_HEADLESS = false;
  public static boolean IS_UBS_ENV = false;

  public static final boolean IS_MAC        = System.getProperty("os.name").startsWith("Mac");
  public static final boolean IS_MAC_10_2   = IS_MAC && OS_VERSION.startsWith("10.2");
  public static final boolean IS_MAC_10_3   = IS_MAC && OS_VERSION.startsWith("10.3");
  public static final boolean IS_MAC_10_4   = IS_MAC && OS_VERSION.startsWith("10.4");
  public static final boolean IS_MAC_10_5   = IS_MAC && OS_VERSION.startsWith("10.5");

  public static final boolean IS_NETWARE    = OS_NAME.startsWith("NetWare");
  public static final boolean IS_FREEBSD    = OS_NAME.startsWith("FreeBSD");
  public static final boolean IS_OPENBSD    = OS_NAME.startsWith("OpenBSD");
  public static final boolean IS_NETBSD     = OS_NAME.startsWith("NetBSD");
  public static final boolean IS_LINUX      = OS_NAME.startsWith("Linux");
  public static final boolean IS_SOLARIS    = OS_NAME.startsWith("Solaris");
  public static final boolean IS_SUNOS      = OS_NAME.startsWith("SunOS");
  public static final boolean IS_AIX        = OS_NAME.startsWith("AIX");
  public static final boolean IS_HPUX       = OS_NAME.startsWith("HP-UX");
  public static final boolean IS_UNIX_SV    = OS_NAME.startsWith("UNIX_SV");
  public static final boolean IS_UNIX       = OS_NAME.startsWith("Unix")
                                              || IS_SOLARIS
                                              || IS_SUNOS
                                              || IS_AIX
                                              || IS_HPUX
                                              || IS_UNIX_SV;

  public static final boolean IS_UNIX_LIKE  = IS_FREEBSD
                                              || IS_OPENBSD
                                              || IS_NETBSD
                                              || IS_LINUX
                                              || IS_UNIX;

  /**
   * Only the exact value "true", in any case, enables this flag; an unset property leaves it
   * false.
   */
  public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug"));
  /**
   * Parsed as (DEBUG && property unset) ? true : property equals "true". With DEBUG on and no
   * com.ixdaria.afc.debug set, the result is true. If that property is "false", the result is false.
   */
  public static final boolean AFC_DEBUG = DEBUG && System.getProperty("com.ixdaria.afc.debug") == null? true : "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.debug"));

  /**
   * On Windows the display name is used without a version; on other systems the version is
   * appended after a space.
   */
  public static final String OS_DESCRIPTION = IS_WINDOWS? OS_DISPLAY_NAME : OS_NAME + " " + OS_VERSION;
  public static final String NEWLINE = System.getProperty("line.separator");

  /**
   * Operator precedence groups this as (Windows and name "SYSTEM") or (Vista and a name equal to
   * the computer name plus "$", ignoring case).
   */
  public static final boolean isSystemAccount()
  {
    return (IS_WINDOWS && USER_NAME.equals("SYSTEM")	||	// Windows XP
            IS_WINDOWS_VISTA && USER_NAME.equalsIgnoreCase(getComputerName() + "$"));	// Vista
  }

  private static String cachedHomePath = null;
  private static String cachedLibPath = null;

  static Class OBJECT_CLASS;

  static
  {
    try
    {
      InputStream resourceStream = null;

      // OBJECT_CLASS is loaded on first use. The leading "/" makes the resource path absolute from
      // the class path root.
      resourceStream = (OBJECT_CLASS == null? (OBJECT_CLASS = loadClass("java.lang.Object")) : OBJECT_CLASS).getResourceAsStream("/embedded-jvm.properties");

      if (resourceStream == null)
      {
        // Falls back to lib/embedded-jvm.properties under java.home when no class path resource
        // exists; if neither exists, nothing is loaded.
        String jreHome = System.getProperty("java.home");
        if (jreHome != null)
        {
          File libDir = new File(jreHome, "lib");
          File embeddedJvmProperties = new File(libDir, "embedded-jvm.properties");
          if (embeddedJvmProperties.exists())
            resourceStream = new FileInputStream(embeddedJvmProperties);
        }
      }
      if (resourceStream != null)
      {
        try
        {
          // Loaded entries are merged into the live system properties, so later System.getProperty
          // calls anywhere in the JVM see them.
          System.getProperties().load(resourceStream);
        }
        finally
        {
          resourceStream.close();
        }
      }
      IS_HEADLESS = "true".equalsIgnoreCase(System.getProperty("java.awt.headless"));
      IS_UBS_ENV = "true".equalsIgnoreCase(System.getProperty("ubs"));
    }
    catch(Exception ex)
    {
      // Any failure in the block is swallowed and leaves both flags at their earlier values. The
      // stack trace is printed only when AFC_DEBUG is on.
      if (AFC_DEBUG)
        ex.printStackTrace();
    }
  }

  /**
   * Loads a class by name, reporting a missing class as a NoClassDefFoundError.
   */
  static final Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfex)
    {
      // Rethrown as an Error so callers such as the static block need no checked-exception
      // handling.
      throw new NoClassDefFoundError(cnfex.getMessage());
    }
  }
}
