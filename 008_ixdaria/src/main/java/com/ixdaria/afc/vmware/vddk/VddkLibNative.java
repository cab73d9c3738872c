/*
 * Loads the native disk library once, at class initialization, and exposes its functions as native
 * methods on opaque long handles. The static initializer looks for a library directory on
 * java.library.path. If one exists, each listed library is loaded from it with System.load;
 * otherwise each is loaded by name with System.loadLibrary. An instance holds only the callbacks;
 * createVddkHandle passes the names of callbackLog and callbackError to the native side.
 * VddkSession calls the handle methods in order: library handle, initial, connection parameters,
 * connect, disk handle, sector I/O, then the matching deletes.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class VddkLibNative {
  /**
   * The libraries are loaded in array order.
   */
  private static final String[] libraryNames = { "vixDiskLib", "" };

  /**
   * Set only after every name in libraryNames has loaded. An UnsatisfiedLinkError leaves it false.
   */
  private static boolean loaded = false;

  // instance
  private VddkCallback callbacks = null;

  /*
   * static loadNativeLibrary()
   */
  static {
    try {
      // UnsatisfiedLinkError is handled inside loadNativeLibrary. Any other Throwable becomes a
      // RuntimeException, which fails class initialization.
      loadNativeLibrary();
    }
    catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  public static String getPath(File file) {
    String szPath = "";

    try {
      // The canonical form resolves links and dot segments. If it fails, the absolute path is used
      // instead.
      szPath = file.getCanonicalPath();
    }
    catch (Exception e) {
      szPath = file.getAbsolutePath();
    }

    return szPath;
  }

  /*
   * returns the first existing library directory found on java.library.path, or null
   */
  public static String getLibraryPath() {
    String szSysPath = System.getProperty("java.library.path");

    String szSep = com.ixdaria.obc.Platform.IS_WINDOWS ? ";" : ":";
    String szFileSep = java.io.File.separator;
    String[] listPath = StringUtil.split(szSysPath, szSep);

    szSep = szFileSep + "";
    if (com.ixdaria.obc.Platform.USE_ALT_LIB_DIR)
      szSep = szFileSep + "";

    if (listPath != null) {
      for (int n = 0; n < listPath.length; n++) {
        File file = new File(listPath[n] + szSep);
        // The first existing candidate wins, so the order of java.library.path sets precedence.
        if (file.exists()) {
          return getPath(file);
        }
      }
    }
    return null;
  }
  
  private synchronized static void loadNativeLibrary() {
    try {
      if (!loaded) {
        String libPath = getLibraryPath();

        for (String libName : libraryNames) {
          // With a directory found, each name is mapped to its platform file name, e.g. vixDiskLib
          // becomes libvixDiskLib.so on Linux or vixDiskLib.dll on Windows.
          if (libPath != null) {
            System.load(libPath + File.separator + System.mapLibraryName(libName));
          }
          else {
            System.loadLibrary(libName);
          }
        }

        loaded = true;
      }
    }
    catch (UnsatisfiedLinkError e) {
      // A link error is printed but not rethrown, so class loading completes and the error appears
      // again at the first native call.
      e.printStackTrace();
    }
  }

  public static VddkLibNative getInstance() {
    // Each call returns a new instance; the load state is static and shared.
    return new VddkLibNative();
  }

  private VddkLibNative() {
    // NOP
  }

  public String toString() {
    return getName();
  }

  public static String getName() {
    return "";
  }

  /************************* callback ********************************/

  public void setCallbacks(VddkCallback cb) {
    callbacks = cb;
  }

  public void callbackLog(String msg) {
    // Without callbacks, messages go to standard output, prefixed by getName().
    if (callbacks != null)
      callbacks.log(msg);
    else
      System.out.println(getName() + " " + msg);
  }

  public void callbackError(String msg) {
    if (callbacks != null)
      callbacks.error(msg);
    else
      System.out.println(getName() + " Error: " + msg);
  }

  /************************* API Helper ********************************/

  public long createVddkHandle() { return createVddkHandle(null, null); }

  /**
   * Each flag decides whether its callback method name goes to the native handle. A false flag
   * passes null for that hook.
   */
  public long createVddkHandle(boolean wLog, boolean wErr) {
    String szLog = null;
    String szErr = null;

    if (wLog)
      szLog = "callbackLog";
    if (wErr)
      szErr = "callbackError";

    return createVddkHandle(szLog, szErr);
  }

  public native ArrayList getVddkDiskTypes();

  public native ArrayList getVddkAdapterTypes();

  public native ArrayList getVddkCredTypes();

  public native ArrayList getVddkDiskOpenTypes();

  // native method registry
  private native long createVddkHandle(String szLog, String szErr);

  public native void deleteVddkHandle(long hVddk);

  public native long createCnxParams(long hVddk, String vmxSpec, String thumbPrint, String uid,
      String pwd, String cred, int nss, String ssMoref);

  public native void deleteCnxParams(long hVddk, long hParams);

  public native boolean initial(long hVddk, int maj, int min, String rel, String lib);

  public native void deinitial(long hVddk);

  public native boolean connect(long hVddk, long hParams, boolean ro, boolean trans, String pkg,
      String meta);

  public native void disconnect(long hVddk);

  public native long createDiskHandle(long hVddk, String szPath, String flags[]);

  public native void deleteDiskHandle(long hDisk);

  public native boolean doPrepareAccess(long hVddk, long hParams, String ssMoref, boolean trans);

  public native boolean doEndAccess(long hVddk, long hParams, String ssMoref, boolean trans);

  public native String getDataSeparator(long hVddk);

  public native ArrayList doGetDiskInfo(long hVddk, long hDisk);

  public native ArrayList doGetMetaData(long hVddk, long hDisk);

  public native String doReadMetaData(long hVddk, long hDisk, String key);

  public native boolean doWriteMetaData(long hVddk, long hDisk, String key, String val);

  public native long getSectorSize(long hVddk, long hDisk);

  public native byte[] doReadSector(long hVddk, long hDisk, long start, long count);

  public native boolean doWriteSector(long hVddk, long hDisk, long start, long count, byte[] buf);

  public native int putenv(final String szValue);

  public native String getenv(final String szName);
}
