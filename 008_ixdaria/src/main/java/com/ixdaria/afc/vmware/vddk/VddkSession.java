/*
 * Owns one native library handle and drives VddkLibNative for connections, disks and sector I/O.
 * initialize must succeed before other calls do any work: each checks the handle and returns 0,
 * null, -1 or false when it is zero. A connection is opened by preparing access and then
 * connecting. It is closed by disconnecting, ending access and deleting its parameters. Byte
 * offsets and lengths are converted to sectors with the disk's sector size.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class VddkSession {
  private VddkLibNative library;

  /**
   * Zero means no native handle; release sets it back to zero.
   */
  private long handle = 0;

  /**
   * Records whether initial succeeded, so release calls deinitial only then.
   */
  private boolean initialized = false;

  private boolean verbose = false;

  public VddkSession(VddkCallback callbacks, boolean wDebug) {
    verbose = wDebug;
    library = VddkLibNative.getInstance();
    library.setCallbacks(callbacks);

    // Runs in the constructor, so the search path is adjusted before initialize is called.
    configureLibraryPath();
  }

  /*
   * on Windows, prepend the vddk lib path to PATH unless it is already listed
   */
  private void configureLibraryPath() {
    // Only the Windows branch changes the variable; elsewhere it is only logged.
    String szName = com.ixdaria.obc.Platform.IS_WINDOWS ? "PATH" : "LD_LIBRARY_PATH";

    if (com.ixdaria.obc.Platform.IS_WINDOWS) {
      String szVddkPath = VddkLibNative.getLibraryPath();
      if (szVddkPath != null && !"".equals(szVddkPath)) {
        String szPath = library.getenv(szName);
        String szVal = szPath;

        // An empty or missing PATH leaves the library directory to be set alone.
        if (szVal != null && !"".equals(szVal)) {
          String szSep = com.ixdaria.obc.Platform.IS_WINDOWS ? ";" : ":";
          String[] listPath = StringUtil.split(szPath, szSep);

          if (listPath != null) {
            int nLen = listPath.length;
            for (int index = 0; index < nLen; index++) {
              String szDir = VddkLibNative.getPath(new File(listPath[index]));
              // Entries are compared after canonicalizing and ignoring case, so a directory
              // already listed in another spelling is not added twice.
              boolean wSkip = (szVddkPath.compareToIgnoreCase(szDir) == 0);

              if (wSkip) {
                szVddkPath = null;
                break;
              }
            }

            // Prepends the directory so it is searched first, e.g. D:\lib with PATH C:\Windows
            // gives D:\lib;C:\Windows.
            if (szVddkPath != null)
              szVddkPath += szSep + szPath;
          }
        }

        if (szVddkPath != null && !"".equals(szVddkPath)) {
          szVal = szVddkPath;
          // The native putenv changes the process environment, while System.getenv keeps the copy
          // taken at JVM startup, which is why both values are logged below.
          int val = library.putenv(szName + "=" + szVal);

          if (verbose) {
            // A zero return from putenv means success.
            if (val == 0) {
              library.callbackLog("" + szName + "\" done");
            }
            else {
              library.callbackLog("" + szName + "\" fail");
            }
          }
        }
      }
    }

    if (verbose) {
      library.callbackLog("Java \"" + szName + "\" = " + System.getenv(szName));
      library.callbackLog("" + szName + "\" = " + library.getenv(szName));
    }
  }

  /**
   * Prints only in verbose mode, whatever callbacks are set.
   */
  public void log(String msg) {
    if (verbose)
      System.out.println("" + msg);
  }

  /*
   * session
   */
  public boolean initialize(boolean wLog, boolean wError, int major, int minor, String buildId,
      String libPath) {
    boolean wOk = false;

    // Releases any earlier handle first, so a repeated initialize starts fresh.
    release();

    handle = library.createVddkHandle(wLog, wError);
    if (handle != 0) {
      wOk = library.initial(handle, major, minor, buildId, libPath);
      initialized = wOk;
    }

    // On failure the handle is deleted, returning the session to its uninitialized state.
    if (!wOk)
      release();

    return wOk;
  }

  public void release() {
    // Once the handle is zero, further calls do nothing.
    if (handle != 0) {
      if (initialized) {
        library.deinitial(handle);
        initialized = false;
      }

      library.deleteVddkHandle(handle);
      handle = 0;
    }
  }

  public VddkConnection openConnection(String ip, String fp, String uid, String pwd, String cred,
      int nss, String ssMoref, String pkg) {
    boolean wOk = false;
    String meta = null;
    boolean ro = false;
    boolean trans = true;

    VddkConnection cnx = new VddkConnection(this);

    if (handle != 0) {
      // Closing the fresh object does nothing, since its handle is zero and it is not connected.
      closeConnection(cnx);

      cnx.handle = library.createCnxParams(handle, ip, fp, uid, pwd, cred, nss, ssMoref);
      if (cnx.handle != 0) {
        if (pkg != null) {
          // The package string is passed as the snapshot reference. accessPath is recorded
          // whatever prepare returns, so closeConnection ends the access.
          library.doPrepareAccess(handle, cnx.handle, pkg, false);
          cnx.accessPath = pkg;
        }

        // Connects read-write, with the transport flag true and no metadata.
        if (library.connect(handle, cnx.handle, ro, trans, null, meta)) {
          cnx.connected = true;
          wOk = true;
        }
      }
    }

    // A failed connect tears down whatever was set up, and null is returned.
    if (!wOk)
      closeConnection(cnx);

    return (wOk) ? cnx : null;
  }

  public void closeConnection(VddkConnection cnx) {
    if (cnx != null && handle != 0) {
      boolean trans = false;

      // Disconnect comes before ending access and deleting parameters, the reverse of
      // openConnection.
      if (cnx.connected) {

        library.disconnect(handle);
        cnx.connected = false;
      }

      if (cnx.accessPath != null) {
        library.doEndAccess(handle, cnx.handle, cnx.accessPath, trans);
        cnx.accessPath = null;
      }

      if (cnx.handle != 0) {
        library.deleteCnxParams(handle, cnx.handle);
        cnx.handle = 0;
      }
    }
  }

  /*
   * disk
   */
  public long openDisk(VddkConnection cnx, String szPath, boolean ro) {
    long hDisk = 0;
    String szFlag = "VIXDISKLIB_FLAG_OPEN_READ_ONLY";

    if (handle != 0 && cnx != null && cnx.connected) {
      // A read-only open passes the read-only flag name and a read-write open passes null. Without
      // a connected cnx the result is 0.
      hDisk = library.createDiskHandle(handle, szPath, ro ? (new String[] { szFlag }) : null);
    }

    return hDisk;
  }

  public void closeDisk(long hDisk) {
    if (handle != 0) {
      if (hDisk != 0) {
        library.deleteDiskHandle(hDisk);
      }
    }
  }

  public String getDataSeparator() {
    return (handle != 0) ? library.getDataSeparator(handle) : null;
  }

  public ArrayList getMetaData(long hDisk) {
    return (handle != 0 && hDisk != 0) ? library.doGetMetaData(handle, hDisk) : null;
  }

  public boolean writeMetaData(long hDisk, String key, String val) {
    return (handle != 0 && hDisk != 0) ? library.doWriteMetaData(handle, hDisk, key, val) : false;
  }

  public byte[] readSectors(long hDisk, long Logicoffset, long sectorCnt) {
    return (handle != 0 && hDisk != 0 && Logicoffset >= 0 && sectorCnt > 0) ? library
        .doReadSector(handle, hDisk, Logicoffset, sectorCnt) : null;
  }

  public boolean writeSectors(long hDisk, long Logicoffset, long sectorCnt, byte buffer[]) {
    if (handle == 0 || hDisk == 0 || Logicoffset < 0 || sectorCnt <= 0 || buffer == null)
      return false;

    // Rejects a buffer shorter than sectorCnt sectors; 256 sectors of 512 bytes need at least
    // 131072 bytes.
    if (library.getSectorSize(handle, hDisk) * sectorCnt > buffer.length)
      return false;

    return library.doWriteSector(handle, hDisk, Logicoffset, sectorCnt, buffer);
  }

  public long byteToSector(long hDisk, long byteOffset) {
    long Logicoffset = -1;

    if (handle != 0 && hDisk != 0 && byteOffset >= 0) {
      long size = library.getSectorSize(handle, hDisk);
      // Integer division truncates to the containing sector: byte 1000 with 512-byte sectors is
      // sector 1.
      Logicoffset = byteOffset / size;
    }

    return Logicoffset;
  }

  public long sectorCount(long hDisk, long len) {
    long count = 0;

    if (handle != 0 && hDisk != 0 && len > 0) {
      long size = library.getSectorSize(handle, hDisk);
      // Rounds up: 1000 bytes with 512-byte sectors gives 1 remainder 488, so 2 sectors.
      count = len / size;

      if ((len % size) > 0)
        count++;
    }

    return count;
  }

  public long sectorsToBytes(long hDisk, long sectors) {
    long count = 0;

    // Returns zero for zero or negative sector counts.
    if (handle != 0 && hDisk != 0 && sectors > 0) {
      long size = library.getSectorSize(handle, hDisk);
      count = sectors * size;
    }

    return count;
  }

  public long alignToSector(long hDisk, long len) {
    // Rounds a byte length up to whole sectors; 1000 becomes 1024 with 512-byte sectors.
    long sectors = sectorCount(hDisk, len);
    return sectorsToBytes(hDisk, sectors);
  }
}
