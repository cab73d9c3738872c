package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Helper class to determine the details of the current execution platform. Each property is pre-computed at start-up.
 */

public class SystemInfo
{
  /**
   * The operating system newline (ie "\n" on Unix or "\r\n" on Windows)
   */
  public final static String lineSeparator = System.getProperty("line.separator");

  // ***
  // *** Java related properties
  // ***
  
  /**
   * The Java version (ie "1.5.0_03" or "1.6.0").
   */
  public final static String javaVersion = System.getProperty("java.version");

  /**
   * The Java vendor (ie "Sun Microsystems Inc." or "IBM Corporation").
   */
  public final static String javaVendor = System.getProperty("java.vendor");
  
  /**
   * The underlying Java run-time is from a Sun vendor.
   */
  public final static boolean isSunJvm = javaVendor.startsWith("Sun");

  /**
   * The underlying Java run-time is from an IBM vendor.
   */
  public final static boolean isIbmJvm = javaVendor.toUpperCase().startsWith("IBM");
  
  /**
   * The current version of Java is 1.1.x.
   */
  public final static boolean isJava11 = javaVersion.startsWith("1.1");

  /**
   * The current version of Java is 1.2.x.
   */
  public final static boolean isJava12 = javaVersion.startsWith("1.2");

  /**
   * The current version of Java is 1.3.x.
   */
  public final static boolean isJava13 = javaVersion.startsWith("1.3");

  /**
   * The current version of Java is 1.4.x.
   */
  public final static boolean isJava14 = javaVersion.startsWith("1.4");
  
  /**
   * The current version of Java is 1.5.x.
   */
  public final static boolean isJava15 = javaVersion.startsWith("1.5");

  /**
   * The current version of Java is 1.6.x.
   */
  public final static boolean isJava16 = javaVersion.startsWith("1.6");

  // ***
  // *** OS Architecture properties
  // ***
  
  /**
   * The username of the current user.
   */
  public final static String userName = System.getProperty("user.name");
  
  /**
   * The architecture of the operating system ("i386", "sparc", and "ppc").
   */
  public final static String osArch = System.getProperty("os.arch");
  
  /**
   * The architecture is explicitly "i386".
   */
  public final static boolean isI386 = osArch.equals("i386");
  
  /**
   * The architecture is explicitly "amd64".
   */
  public final static boolean isAmd64 = osArch.equals("amd64");

  /**
   * The architecture is explicitly "x86_64".
   */
  public final static boolean isX86_64 = osArch.equals("x86_64");

  /**
   * The architecture ends with "86".
   */
  public final static boolean isX86 = osArch.endsWith("86");
  
  /**
   * The architecture is "amd64" or "x86_64".
   */
  public final static boolean isX64 = isAmd64 || isX86_64;
  
  /**
   * The architecture is "ppc".
   */
  public final static boolean isPpc = osArch.equals("ppc");
  
  /**
   * The architecture is "ppc64".
   */
  public final static boolean isPpc64 = osArch.equals("ppc64");
  
  /**
   * The architecture is "ia64".
   */
  public final static boolean isIa64 = osArch.toLowerCase().startsWith("ia64");
  
  /**
   * The architecture is "arm".
   */
  public final static boolean isArm = osArch.startsWith("arm");

  /**
   * The architecture is "sparc".
   */
  public final static boolean isSparc = osArch.startsWith("sparc");

  /**
   * The architecture is "sparcv9".
   */
  public final static boolean isSparcV9 = osArch.startsWith("sparcv9");

  /**
   * The platform is properly qualified as 64-bit.
   */
  public final static boolean is64Bit = isAmd64 || osArch.indexOf("sparcv9") != -1 || isX86_64 || isPpc64 || isIa64; 
  
  /**
   * The home directory of the current user.
   */
  public final static String userHome = System.getProperty("user.home");
  
  /**
   * The current directory from which Java was started.
   */
  public final static String userDir = System.getProperty("user.dir");

  /**
   * The operating system name (ie "Linux" or "Windows 2000").
   */
  public final static String osName = System.getProperty("os.name");
  
  /**
   * The version number of the operating system (ie "2.4.20" or "5.0").
   */
  public final static String osVersion = System.getProperty("os.version");
  
  // ***
  // *** Windows OS related properties
  // ***
  
  /**
   * The host platform is any variant of Windows.
   */
  public final static boolean isWindows = osName.startsWith("Windows");
  
  /**
   * The program is running in some form of an applet.
   */
  public final static boolean isApplet = "true".equals(System.getProperty("java.vendor.applet")) 
                                   || "true".equals(System.getProperty("java.version.applet"))
                                   || "true".equals(System.getProperty("os.version.applet"))
                                   || "true".equals(System.getProperty("os.name.applet"))
                                   || "true".equals(System.getProperty("java.version.applet"))
                                   || "true".equals(System.getProperty("os.arch.applet"));
  /**
   * The host platform is Windows 95.
   */
  public final static boolean isWindows95 = isWindows && (osName.indexOf("95") != -1);

  /**
   * The host platform is Windows 98.
   */
  public final static boolean isWindows98 = isWindows && (osName.indexOf("98") != -1);

  /**
   * The host platform is Windows ME.
   */
  public final static boolean isWindowsMe = isWindows && (osName.indexOf("Me") != -1);

  /**
   * The host platform is Windows 95, 98 or ME.
   */
  public final static boolean isWindows9x = isWindows95 || isWindows98 || isWindowsMe;

  /**
   * The host platform is Windows with "NT" in its name and a version not starting with "6".
   */
  public final static boolean isWindowsNt = isWindows && osName.indexOf("NT") != -1 && !osVersion.startsWith("6");

  /**
   * The host platform is Windows 2000.
   */
  public final static boolean isWindows2000 = isWindows && (osName.indexOf("2000") != -1);

  /**
   * The host platform is Windows XP.
   */
  public final static boolean isWindowsXp = isWindows && (osName.indexOf("XP") != -1);

  /**
   * The host platform is Windows 2003.
   */
  public final static boolean isWindows2003 = isWindows && (osName.indexOf("2003") != -1);

  /**
   * The host platform is Windows 2008.
   */
  public final static boolean isWindows2008 = isWindows && (osName.indexOf("2008") != -1);

  /**
   * The host platform is Windows Vista.
   */
  public final static boolean isWindowsVista = isWindows && (osName.indexOf("Vista") != -1);
  

  /**
   * The operating system name.
   */
  public final static String osFullName = osName;
  
  /**
   * The host platform is Windows, but not Windows 95, 98 or ME.
   */
  public final static boolean isWindowsNt5Plus = isWindows && !isWindows9x;
  
  /**
   * The host platform is Windows, but neither Windows 95, 98, ME nor NT.
   */
  public final static boolean isWindowsPostNt = isWindows && !isWindows9x && !isWindowsNt;

  /**
   * The host platform is Windows, but neither Windows 95, 98, ME, NT nor 2000.
   */
  public final static boolean isWindowsPost2000 = isWindows && !isWindows9x && !isWindowsNt && !isWindows2000;
  
  // ***
  // *** Java related properties
  // ***
  
  /**
   * The headless property.
   */
  public final static String headlessProperty = System.getProperty("java.awt.headless");

  /**
   * The headless state. 
   * Headless state can be true or false.
   */
  public final static boolean isHeadless = (headlessProperty != null && headlessProperty.toLowerCase(Locale.US).equals("true")) ? true : false;

  // ***
  // *** Mac-specific properties
  // ***
  
  /**
   * The host platform is Mac OS.
   */
  public final static boolean isMac = System.getProperty("os.name").startsWith("Mac");
  
  /**
   * The host platform is some version of Apple Jaguar 10.2.x.
   */
  public final static boolean isMacJaguar = isMac && osVersion.startsWith("10.2");

  /**
   * The host platform is some version of Apple Panther 10.3.x.
   */
  public final static boolean isMacPanther = isMac && osVersion.startsWith("10.3");

  /**
   * The host platform is some version of Apple Tiger 10.4.x.
   */
  public final static boolean isMacTiger = isMac && osVersion.startsWith("10.4");

  /**
   * The host platform is some version of Apple Leopard 10.5.x.
   */
  public final static boolean isMacLeopard = isMac && osVersion.startsWith("10.5");

  
  // ***
  // *** Unix-specific properties
  // ***
  
  /**
   * The running operating system is NetWare.
   */
  public final static boolean isNetWare = osName.startsWith("NetWare");
  
  /**
   * The running operating system is Free BSD.
   */
  public final static boolean isFreeBsd = osName.startsWith("FreeBSD");
  
  /**
   * The running operating system is Open BSD.
   */
  public final static boolean isOpenBsd = osName.startsWith("OpenBSD");
  
  /**
   * The running operating system is Net BSD.
   */
  public final static boolean isNetBsd = osName.startsWith("NetBSD");
  
  /**
   * The running operating system is Linux.
   */
  public final static boolean isLinux = osName.startsWith("Linux");
  
  /**
   * The running operating system is Solaris.
   */
  public final static boolean isSolaris = osName.startsWith("Solaris");

  /**
   * The running operating system is SunOS.
   */
  public final static boolean isSunOs = osName.startsWith("SunOS");
  
  /**
   * The running operating system is AIX.
   */
  public final static boolean isAix = osName.startsWith("AIX");
  
  /**
   * The running operating system is HP-UX.
   */
  public final static boolean isHpUx = osName.startsWith("HP-UX");
  
  /**
   * The running operating system is UNIX_SV.
   */
  public final static boolean isUnixSv = osName.startsWith("UNIX_SV");
  
  /**
   * The running operating system is some variant of Unix.
   */
  public final static boolean isUnix = osName.startsWith("Unix") || isSolaris || isSunOs || isAix || isHpUx || isUnixSv;

  /**
   * The running operating system is some variant of Unix, Linux or FreeBSD.
   */
  public final static boolean isUnixLike = isFreeBsd || isLinux || isUnix;

  // ***
  // *** Debugging related properties
  // ***

  
  /**
   * The system property to enable the debugging flag is set to true.
   */
  public final static boolean isDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug")) ? true : false;

  /**
   * The system property to enable the AFC lib debugging flag is set to true.<br>
   * Follows {@link #isDebug} when that property is not set.
   */
  public final static boolean isAfcDebug = (isDebug && System.getProperty("com.ixdaria.afc.debug") == null) ? true : "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.debug")) ? true : false;

  /**
   * Description of the OS the Agent is running on.
   */
  public final static String osDescription = isWindows ? osFullName : (osName + " " + osVersion);

  /**
   * Neither Windows nor Mac, so Unix file permissions are kept.
   */
  public final static boolean isOtherOs = !isWindows && !isMac;

  /**
   * The client runs on a NAS device.
   */
  public final static boolean isNas = PlatformFlags.isNas;

  /**
   * Volume shadow copy can snapshot the files before backup.
   */
  public final static boolean isShadowCopySupported = com.ixdaria.encryptedio.AppConfig.isShadowCopySupported;

  /**
   * Filter paths are made canonical where the file system ignores case.
   */
  public final static boolean useCanonicalFilterPath = isMac;

  public final static String productName = com.ixdaria.encryptedio.AppConfig.productName;

  public static String getPlatformDescription()
  {
    return osDescription;
  }

  /**
   * Whether this process is started by the scheduler.
   */
  public static boolean isSchedulerDefault()
  {
    return com.ixdaria.encryptedio.AppConfig.isScheduler();
  }
  
  /**
   * The operating system newline (ie "\n" on Unix or "\r\n" on Windows)
   */
  public final static String newLine = System.getProperty("line.separator");

  /**
   * Cached results of the host lookups.
   */
  private static String cachedLocalHostName = null;
  /**
   * Both caches start null and are filled on the first call of their method. After that they are
   * never null again, even if every lookup failed, so the work is never repeated in this process.
   */
  private static String cachedLocalHostAddress = null;

  /**
   * Returns the host name of this machine, computed once and cached.
   * <p>
   * On Mac OS X, the name reported by "scutil --get LocalHostName" is used when available. Otherwise the
   * first resolved name other than "localhost" or "localhost.localdomain" is taken, preferring one that is
   * not bound to 127.0.0.1. Falls back to "localhost".
   */
  public static final synchronized String getLocalHostName() 
  {
    // Cache so we don't need to compute every time.
    if (cachedLocalHostName != null) {
      // A cached value is returned without checking it again. A failed or fallback result from the
      // first call is kept for the life of the process.
      return cachedLocalHostName;
    }
      
    // Check for the native host name under Mac OS X.
    if (isMac) 
    {
      // On Mac OS the scutil answer takes priority over the resolver lookup below whenever it
      // yields a non-empty line.
      try 
      {
        String[] command = new String[] {"scutil", "--get", "LocalHostName"};
        
        // The command is passed as an argument array, so no shell is involved.
        Process proc = Runtime.getRuntime().exec(command);
        
        BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        
        try
        {
          // Only the first line of the command's output is used.
          String line = br.readLine();
          // A missing or empty line falls through to the resolver lookup below, with nothing
          // cached yet.
          if ((line != null) && !"".equals(line))
            return (cachedLocalHostName = line);
        }
        finally
        {
          // The finally block closes the reader on the early return as well as on a read failure.
          br.close();
        }
      } 
      catch (IOException e) 
      {
        // A failure here is only logged. The resolver lookup below still runs.
        System.out.println("[SystemInfo.getLocalhostName] Unable to obtain host name from 'hostname' on Mac OS X");
        e.printStackTrace();
      }
    }
    
    // Assume 'localhost' by default.
    cachedLocalHostName = "localhost";
    
    // "localhost" is cached before the try, so an UnknownHostException still leaves a non-null
    // result.
    try 
    {
      // Resolves this machine's own name to all of its addresses. Each address's name is then read
      // separately below.
      InetAddress[] addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

      for (int i = 0; (addrs != null) && (i < addrs.length); i++)
      {
        String name = addrs[i].getHostName();
        String address = addrs[i].getHostAddress();

        if  (!"localhost".equals(name) && !"localhost.localdomain".equals(name))
        {
          cachedLocalHostName = name;

          // Keep looking while the name is bound to the loopback address
          if (!"127.0.0.1".equals(address))
          {
            break;  // Get out of this loop, found the hostname
          }
        }
      }
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
    }
    
    return cachedLocalHostName;
  }
  
  
  /**
   * Gets the IP address of <code>this</code> host, computed once and cached. The first resolved address other
   * than <code>127.0.0.1</code> is returned; <code>127.0.0.1</code> is returned when no other address is found.
   */
  public static final synchronized String getLocalHostAddress() 
  {
    // Cache so we don't need to compute every time.
    if (cachedLocalHostAddress != null) {
      return cachedLocalHostAddress;
    }
      
    // Assume 'localhost' by default. 
    cachedLocalHostAddress = "127.0.0.1";
    
    try 
    {
      InetAddress[] addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

      for (int i = 0; (addrs != null) && (i < addrs.length); i++)
      {
        String address = addrs[i].getHostAddress();
        
        // Skip the loopback address
        if (!"127.0.0.1".equals(address)) {
          cachedLocalHostAddress = address;
          break;
        }
      }

    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
    }
    
    return cachedLocalHostAddress;
  }

  
  /**
   * Determines the expected name of the native library given the base name of the library name.
   */
  public static final String getNativeLibName(String libNameBase)
  {
    // The result is the base name plus an OS code plus a CPU code. For example, base "foo" on
    // Linux with os.arch "amd64" gives "fooLinX64". No prefix or file extension is added.
    String osName = null;
    String boxName = null;
    String libName = null;
    
    // The first matching OS flag wins. Windows is tested first and Mac last.
    if (isWindows) 
    {
      osName = libNameBase + "Win";
    }
    else if (isLinux) 
    {
      osName = libNameBase + "Lin";
    }
    else if (isFreeBsd) 
    {
      osName = libNameBase + "Fbd";
    }
    else if (isOpenBsd) 
    {
      osName = libNameBase + "Obd";
    }
    else if (isSunOs) 
    {
      osName = libNameBase + "Sos";
    }
    else if (isHpUx) 
    {
      osName = libNameBase + "Hpx";
    }
    else if (isMac) 
    {
      osName = libNameBase + "Mac";
    }
    else {
      // Only the seven OS flags above are accepted. Solaris, AIX, NetBSD and UNIX_SV, among
      // others, end here with an unchecked SecurityException.
      throw new SecurityException("[SystemInfo.getNixNativeLibName] Unable to find a supported operating system (os.name='" + SystemInfo.osName +"' os.arch='" + SystemInfo.osArch + "')");
    }
    
    // The first matching CPU flag wins. For example, os.arch "i686" ends with "86" and gives
    // "X86", while "ppc64" does not equal "ppc" and gives "Ppc64".
    if (isPpc) 
    {
      boxName = osName + "Ppc";
    }
    else if (isPpc64) 
    {
      boxName = osName + "Ppc64";
    }
    else if (isIa64) 
    {
      boxName = osName + "I64";
    }
    else if (isX64) 
    {
      boxName = osName + "X64";
    }
    else if (isX86) 
    {
      boxName = osName + "X86";
    }
    else if (isArm) 
    {
      boxName = osName + "Arm";
    }
    else if (isSparc && !isSparcV9) 
    {
      boxName = osName + "Spc";
    }
    else if (isSparcV9)
    {
      boxName = osName + "Sp9";
    }
    else {
      // Any architecture not matched above also ends in an unchecked SecurityException.
      throw new SecurityException("[SystemInfo.getNixNativeLibName] Unable to find a supported CPU architecture (os.name='" + SystemInfo.osName +"' os.arch='" + SystemInfo.osArch + "')");
    }
    
    libName = boxName;
    
    return libName;
  }  
  
  /*
   * The same facts under the names the scheduler uses.
   */
  public final static String OS_NAME = osName;
  public final static String JAVA_VENDOR = javaVendor;
  public final static String JAVA_VERSION = javaVersion;
  public final static boolean IS_WINDOWS = isWindows;
  public final static boolean IS_MAC_OS_X = isMac;
  public final static boolean IS_UNIX = isUnixLike;
  public final static boolean IS_CHMOD_UNAVAILABLE = !new java.io.File("/bin/chmod").exists();

  public static final String getComputerName()
  {
    return getLocalHostName();
  }
}
