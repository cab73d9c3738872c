package com.ixdaria.obc;

import java.io.InputStream;

/**
 * <p>
 * Title: Platform
 * </p>
 * <p>
 * Description: Determining the platform of the operating system
 * </p>
 * 
 */
public class Platform extends ObcBase
{
    /**
     * Like every constant here, this is read once when the class loads. Later changes to system
     * properties are not seen.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** Java related section begins here */

    /** Java version */
    public static final String JAVA_VERSION = System.getProperty("java.version");

    /** Java vendor */
    public static final String JAVA_VENDOR = System.getProperty("java.vendor");

    /** Is this Sun Java Virtual Machine? */
    public static final boolean IS_SUN_JVM = JAVA_VENDOR.startsWith("Sun");

    /** Is this IBM Java Virtual Machine? */
    public static final boolean IS_IBM_JVM = JAVA_VENDOR.toUpperCase().startsWith("IBM");

    public static final boolean IS_JAVA_11 = JAVA_VERSION.startsWith("1.1");

    /** True if this is Java version 1.2.x */
    public static final boolean IS_JAVA_12 = JAVA_VERSION.startsWith("1.2");

    /** True if this is Java version 1.3.x*/
    public static final boolean IS_JAVA_13 = JAVA_VERSION.startsWith("1.3");

    /** True if this is Java version 1.4.x*/
    public static final boolean IS_JAVA_14 = JAVA_VERSION.startsWith("1.4");

    /** True if this is Java version 1.5.x*/
    public static final boolean IS_JAVA_15 = JAVA_VERSION.startsWith("1.5");

    /** True if this is Java version 1.6.x*/
    public static final boolean IS_JAVA_16 = JAVA_VERSION.startsWith("1.6");

    /** Java related section ends here */

    /** Name of the user account */
    public static final String USER_NAME = System.getProperty("user.name");

    /** OS architecture */
    public static final String OS_ARCH = System.getProperty("os.arch");

    /** Is 32 bit x86 memory model */
    public static final boolean IS_I386 = OS_ARCH.equals("i386");

    /**
     * Exact matches on os.arch. Both names are merged in IS_X86_ANY_64.
     */
    public static final boolean IS_AMD64 = OS_ARCH.equals("amd64");

    public static final boolean IS_X86_64 = OS_ARCH.equals("x86_64");

    /**
     * A suffix test. True for "i386", "x86" and "i686", false for "amd64" and "x86_64".
     */
    public static final boolean IS_X86_32 = OS_ARCH.endsWith("86");

    public static final boolean IS_X86_ANY_64 = IS_AMD64 || IS_X86_64;

    public static final boolean IS_PPC = OS_ARCH.equals("ppc");

    public static final boolean IS_PPC64 = OS_ARCH.equals("ppc64");

    /**
     * Compared in lower case, so "IA64" matches as well as "ia64".
     */
    public static final boolean IS_IA64 = OS_ARCH.toLowerCase().startsWith("ia64");

    public static final boolean IS_ARM = OS_ARCH.startsWith("arm");

    public static final boolean IS_SPARC = OS_ARCH.startsWith("sparc");

    /**
     * Whenever this holds, IS_SPARC holds too, since "sparcv9" starts with "sparc".
     */
    public static final boolean IS_SPARCV9 = OS_ARCH.startsWith("sparcv9");

    /**
     * Decided from os.arch alone. SPARC counts when "sparcv9" appears anywhere in the name, not
     * only at the start.
     */
    public static final boolean IS_64_BIT = IS_AMD64 || OS_ARCH.indexOf("sparcv9") != -1 ||
            IS_X86_64 || IS_PPC64 || IS_IA64;

    /** Home directory of the user */
    public static final String USER_HOME = System.getProperty("user.home");

    /** Current directory*/
    public static final String USER_DIR = System.getProperty("user.dir");

    /** OS name */
    public static final String OS_NAME = System.getProperty("os.name");

    /** OS version */
    public static final String OS_VERSION = System.getProperty("os.version");

    /** Windows family section begins here */

    /** Are we running on a Windows platform? */
    public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");

    public static final boolean isWindows = IS_WINDOWS;

    /** Whether native libraries come from the alternative library folder; on when the property com.ixdaria.obc.Platform.altLibDir is "true". */
    public static final boolean USE_ALT_LIB_DIR = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.Platform.altLibDir"));

    /** Is this Windows 95 */
    public static final boolean IS_WIN95 = IS_WINDOWS && (OS_NAME.indexOf("95") != -1);

    /** Is this Windows 98 */
    public static final boolean IS_WIN98 = IS_WINDOWS && (OS_NAME.indexOf("98") != -1);

    /** Is this Windows Me */
    public static final boolean IS_WINME = IS_WINDOWS && (OS_NAME.indexOf("Me") != -1);

    /** Is this Windows 95, 98 or Me */
    public static final boolean IS_WIN9X = IS_WIN95 || IS_WIN98 || IS_WINME;

    /** Is this Windows NT */
    public static final boolean IS_WINNT = IS_WINDOWS && (OS_NAME.indexOf("NT") != -1)
            && !OS_VERSION.startsWith("6");

    /** Is this Windows 2000 */
    public static final boolean IS_WIN2000 = IS_WINDOWS && (OS_NAME.indexOf("2000") != -1);

    /** Is this Windows XP */
    public static final boolean IS_WINXP = IS_WINDOWS && (OS_NAME.indexOf("XP") != -1);

    /** Is this Windows 2003 */
    public static final boolean IS_WIN2003 = IS_WINDOWS && (OS_NAME.indexOf("2003") != -1);

    /** Is this Windows 2008 */
    public static final boolean IS_WIN2008 = IS_WINDOWS && (OS_NAME.indexOf("2008") != -1);

    /** Is this Windows Vista */
    public static final boolean IS_WINVISTA = IS_WINDOWS && (OS_NAME.indexOf("Vista") != -1);

    /** Is this Windows 7 */
    public static final boolean IS_WIN7 = IS_WINDOWS && OS_NAME.equals("Windows 7");

    /** True where paths start at drive roots such as C:\ */
    public static final boolean HAS_DRIVE_ROOTS = IS_WINDOWS;

    /** Returns the name of this computer, or null if it cannot be found. */
    public static String getHostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Full name of the Windows OS */
    public static final String OS_NAME_FULL = OS_NAME;

    /** True for Windows versions other than the 9x family */
    public static final boolean IS_WINDOWS_NON9X = (IS_WINDOWS && !IS_WIN9X);

    /** True for Windows versions other than the 9x family and not NT*/
    public static final boolean IS_WINDOWS_NON9X_NON_NT = (IS_WINDOWS && !IS_WIN9X && !IS_WINNT);

    /** True for Windows versions later than Windows NT or 2000 */
    public static final boolean IS_WINDOWS_MODERN = (IS_WINDOWS && !IS_WIN9X && !IS_WINNT && !IS_WIN2000);

    /** Windows Family section ends here*/

    /** Mac OS X family section begins here */

    /** True if this is a Headless AWT environment */
    public static boolean HEADLESS = false;

    /**
     * Reads os.name again instead of using OS_NAME, which holds the same value.
     */
    public static final boolean IS_MAC = System.getProperty("os.name").startsWith("Mac");

    /**
     * Prefix tests on os.version, so "10.2" also matches "10.2.8".
     */
    public static final boolean IS_MAC_10_2 = IS_MAC && OS_VERSION.startsWith("10.2");

    public static final boolean IS_MAC_10_3 = IS_MAC && OS_VERSION.startsWith("10.3");

    public static final boolean IS_MAC_10_4 = IS_MAC && OS_VERSION.startsWith("10.4");

    public static final boolean IS_MAC_10_5 = IS_MAC && OS_VERSION.startsWith("10.5");

    /** Mac section ends here */

    /** Operating system section begins here */

    /** Is this Netware */
    public static final boolean IS_NETWARE = OS_NAME.startsWith("NetWare");

    /** Is this FreeBSD */
    public static final boolean IS_FREEBSD = OS_NAME.startsWith("FreeBSD");

    /** Is this OpenBSD */
    public static final boolean IS_OPENBSD = OS_NAME.startsWith("OpenBSD");

    public static final boolean IS_NETBSD = OS_NAME.startsWith("NetBSD");

    /** Is this Linux */
    public static final boolean IS_LINUX = OS_NAME.startsWith("Linux");

    /** Is this Solaris */
    public static final boolean IS_SOLARIS = OS_NAME.startsWith("Solaris");

    /**
     * SunOS and Solaris are separate flags. Both feed IS_UNIX.
     */
    public static final boolean IS_SUNOS = OS_NAME.startsWith("SunOS");

    public static final boolean IS_AIX = OS_NAME.startsWith("AIX");

    public static final boolean IS_HPUX = OS_NAME.startsWith("HP-UX");

    /** Is this UNIX_SV */
    public static final boolean IS_UNIX_SV = OS_NAME.startsWith("UNIX_SV");

    /** Is this Unix */
    public static final boolean IS_UNIX = OS_NAME.startsWith("Unix") || IS_SOLARIS || IS_SUNOS
            || IS_AIX || IS_HPUX || IS_UNIX_SV;

    /**
     * Union of the FreeBSD, OpenBSD, NetBSD, Linux and Unix flags.
     */
    public static final boolean IS_UNIX_LIKE = IS_FREEBSD || IS_OPENBSD || IS_NETBSD || IS_LINUX ||
            IS_UNIX;

    /** Finished with OS section*/

    public static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.debug"));

    /**
     * Parsed as (DEBUG && afc.debug unset) ? true : afc.debug equals "true". So
     * com.ixdaria.debug=true with no afc setting gives true; otherwise com.ixdaria.afc.debug alone
     * decides.
     */
    public static final boolean AFC_DEBUG = DEBUG && System.getProperty("com.ixdaria.afc.debug") == null
            ? true
            : "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.debug"));

    /**
     * Windows uses the name alone. Other systems append the version, e.g. "Linux" and "5.4" give
     * "Linux 5.4".
     */
    public static final String OS_DESCRIPTION = IS_WINDOWS ? OS_NAME_FULL
            : OS_NAME + " " + OS_VERSION;

    /** Line separator*/
    public static final String LINE_SEPARATOR_COPY = System.getProperty("line.separator");

    private static String cachedPrimaryValue = null;

    private static String cachedSecondaryValue = null;

    /**
     * Returns true if the application runs in the system account.
     * @return true if it's run in system account
     */
    public static final boolean isRunningAsSystem()
    {
        // Windows backup
        return (IS_WINDOWS && USER_NAME.equals("SYSTEM")) ||
        // Vista backup
                (IS_WINVISTA && USER_NAME.equalsIgnoreCase(getComputerName() + "$"));
    }

    /**
     * Filled lazily by the static block below.
     */
    static Class objectClass;

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
     * catch.
     */
    static final Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * This block comes last, so it runs after every static field initializer above. Properties
     * loaded here affect HEADLESS and later property reads, but not the constants already
     * computed.
     */
    static
    {
        try
        {
            InputStream propertyInputStream = null;
            if (objectClass == null)
                objectClass = classForName("java.lang.Object");
            // The leading slash makes the name absolute rather than relative to the java.lang
            // package. The file is optional: a null stream skips loading.
            propertyInputStream = objectClass.getResourceAsStream("/embedded-jvm.properties");
            if (propertyInputStream != null)
                try
                {
                    // Entries from the file add to or replace existing system properties.
                    System.getProperties().load(propertyInputStream);
                }
                finally
                {
                    propertyInputStream.close();
                }

            // Set after the load, so a java.awt.headless entry in the file takes effect.
            HEADLESS = "true".equalsIgnoreCase(System.getProperty("java.awt.headless"));

        }
        catch (Exception exception)
        {
            // Any failure, including a malformed properties file, is swallowed. The trace prints
            // only when AFC_DEBUG is on.
            if (AFC_DEBUG)
                exception.printStackTrace();
        }
    }

    /** Neither Windows, Mac nor a Unix-like system (e.g. NetWare). */
    public static final boolean IS_OTHER_OS = !IS_WINDOWS && !IS_MAC && !IS_UNIX_LIKE;

    /** The Windows native library is used on NT-family Windows only. */
    public static final boolean HAS_WINDOWS_NATIVE = IS_WINDOWS_NON9X;

    /** Windows permissions are read and set through the native library. */
    public static final boolean SUPPORT_WINDOWS_PERMISSION = HAS_WINDOWS_NATIVE;

    /** Owner, group and mode of files are kept on Unix-like systems. */
    public static final boolean SUPPORT_UNIX_PERMISSION = IS_UNIX_LIKE;

    public static String getOsArch()
    {
        return OS_ARCH;
    }
}
