/*
 * Static entry points that wrap VddkSession calls with checks for a null session and zero handles.
 * When those checks fail they return null, 0, -1 or false instead of calling through. A caller
 * opens a session, then a connection, then a disk handle, and closes them in reverse order. The
 * package-private sector helpers serve the export and import loops of VddkDeltaStream.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class VddkHelper {
  /*
   * create vddk session
   */
  public static VddkSession openSessionWithPaths(VddkCallback callbacks, boolean wLogEnabled,
      boolean wErrEnabled, int major, int minor, String buildId, String libraryPath, boolean wDebug) {
    // The session is created before initialization, because its constructor adjusts the library
    // search path.
    VddkSession session = new VddkSession(callbacks, wDebug);

    if (wDebug && callbacks != null)
      callbacks.log("initial VddkLib with version: " + major + "." + minor);

    // On failure this returns null; initialize has already released the native handle by then.
    if (!session.initialize(wLogEnabled, wErrEnabled, major, minor, buildId, libraryPath)) {
      if (wDebug && callbacks != null)
        callbacks.log("initial VddkLib fail");
      return null;
    }

    // Without callbacks the version line goes through the session log, which prints only when
    // debug is on.
    if (callbacks == null)
      logMessage(session, "initial VddkLib with version: " + major + "."
          + minor);

    return session;
  }

  /*
   * create vddk session
   */
  public static VddkSession openSession(VddkCallback callbacks, boolean wLogEnabled,
      boolean wErrEnabled, int major, int minor, boolean wDebug) {
    // Each flag is ORed with the configured debug switch, so the property can force logging on but
    // never off. buildId is passed as null.
    return openSessionWithPaths(callbacks, wLogEnabled | VddkConfig.debugFlag, wErrEnabled
        | VddkConfig.debugFlag, major, minor, null, VddkConfig.libraryPathProperty, wDebug
        | VddkConfig.debugFlag);
  }

  /*
   * close vddk session
   */
  public static void closeSession(VddkSession session) {
    if (session != null)
      session.release();
  }

  public static void logMessage(VddkSession session, String msg) {
    if (session != null)
      session.log(msg);
  }

  public static VddkConnection openConnection(VddkSession session, String fp, String uid,
      String pwd, String vmPath, String pkg) {
    VddkConnection cnx = null;

    if (session != null) {
      // The VM path goes in as the first connection argument with a vmPath= prefix. cred and
      // ssMoref are null and nss is 0.
      String ip = "vmPath=" + vmPath;
      String cred = null;
      int nss = 0;
      String ssMoref = null;

      // Returns null when the session cannot connect.
      cnx = session.openConnection(ip, fp, uid, pwd, cred, nss, ssMoref, pkg);
    }

    return cnx;
  }

  public static void closeConnection(VddkSession session, VddkConnection cnx) {
    if (session != null && cnx != null)
      session.closeConnection(cnx);
  }

  public static long openDisk(VddkSession session, VddkConnection cnx, String szPath, boolean ro) {
    long hDisk = 0;

    // Returns 0 when an argument is missing or the native open fails. 0 is the no-disk value that
    // the disk helpers below test for.
    if (session != null && cnx != null)
      hDisk = session.openDisk(cnx, szPath, ro);

    return hDisk;
  }

  public static void closeDisk(VddkSession session, long hDisk) {
    if (session != null && hDisk != 0)
      session.closeDisk(hDisk);
  }

  /*
   * each entry is a key and a value joined by the session's data separator
   */
  public static void writeMetaData(VddkSession session, long hDisk, ArrayList listMeta)
      throws VddkException {
    // Missing input makes this a silent no-op. An entry that does not split into exactly two parts
    // on the session separator throws, after earlier entries were already written.
    if (session != null && hDisk != 0 && listMeta != null) {
      String szSep = session.getDataSeparator();
      for (Iterator it = listMeta.iterator(); it.hasNext();) {
        boolean wOk = false;
        String szMeta = (String) it.next();

        String[] vals = StringUtil.split(szMeta, szSep);
        if (vals != null && vals.length == 2) {
          wOk = session.writeMetaData(hDisk, vals[0], vals[1]);
        }

        if (!wOk)
          throw new VddkException("Fail to write meta data (VDDK)");
      }
    }
  }

  public static ArrayList getMetaData(VddkSession session, long hDisk) {
    // Returns null when the session or disk handle is missing.
    return (session != null && hDisk != 0) ? session.getMetaData(hDisk) : null;
  }

  static byte[] readSectors(VddkSession session, long hDisk, long Logicoffset, long sectorCnt) {
    return (session != null && hDisk != 0) ? session.readSectors(hDisk, Logicoffset, sectorCnt)
        : null;
  }

  static boolean writeSectors(VddkSession session, long hDisk, long Logicoffset,
      long sectorCnt, byte buffer[]) {
    return (session != null && hDisk != 0) ? session
        .writeSectors(hDisk, Logicoffset, sectorCnt, buffer) : false;
  }

  static long byteToSector(VddkSession session, long hDisk, long byteOffset) {
    // -1 marks a missing session or disk, which is distinct from sector 0.
    return (session != null && hDisk != 0) ? session.byteToSector(hDisk, byteOffset) : -1;
  }

  static long sectorCount(VddkSession session, long hDisk, long len) {
    // Returns 0 sectors on missing input, which makes the export and import loops skip that range.
    return (session != null && hDisk != 0) ? session.sectorCount(hDisk, len) : 0;
  }

  static long sectorsToBytes(VddkSession session, long hDisk, long sectors) {
    return (session != null && hDisk != 0) ? session.sectorsToBytes(hDisk, sectors) : -1;
  }
}
