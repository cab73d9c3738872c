/*
 * Java side of a native shadow-copy library on Windows. The constructor loads the library at most
 * once per JVM. getVolumeShadowName asks native code to snapshot a list of volumes, keeps the
 * returned handle in lPointer and starts a monitor thread. The volumes map holds one ShadowVolume
 * per volume key, filled field by field through addToMap, addToID and addToOriginalPath, and read
 * back by the lookups that translate between original and shadow paths. SetBackupfinish must
 * follow getVolumeShadowName, since it stops the monitor and passes the stored handle back.
 * Snapshot calls are serialized across all instances by a static lock.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShadowCopy
{
   /**
    * Read once at class load; debug output is on only when this property equals "true", ignoring
    * case.
    */
   public final static String debugProperty =
      System.getProperty("com.ixdaria.obc.core.bset.file.ShadowCopy.debug");
   public final static boolean debug = "true".equalsIgnoreCase(debugProperty);

   /**
    * Static, so snapshot requests from every ShadowCopy instance run one at a time.
    */
   private final static Object lock = new Object();

   private ObcRes res = AppContext.getObcRes();

   private BackupSetEvent event;

   /**
    * Raw map from volume key to ShadowVolume; the add methods normalize keys with a trailing
    * backslash, so lookups must pass keys in the same form.
    */
   public HashMap volumes = new HashMap(); //store (string,shadowvolume) pair

   /**
    * Handle returned by the native snapshot call, passed back unchanged to SetBackupFinish.
    */
   private long lPointer;

   /**
    * Static, and set only after a successful load, so a failed load is retried by the next
    * constructor.
    */
   public static boolean libraryLoaded = false;

   public boolean snapShotCreated = false;
   
   private Thread monitorThread = null;
   
   /**
    * Set true just before the monitor thread starts, and false by SetBackupfinish.
    */
   public boolean monitoring = false;
   
   private Sleeper shadowWatcher = new Sleeper();

   public ShadowCopy(BackupSetEvent event)
   {
      this.event = event;

      // Other platforms skip loading, leaving the native methods unbound; calling them then throws
      // UnsatisfiedLinkError.
      if (AppConfig.isWindows)
      {
         try
         {
            loadLibrary();
         }
         catch (ShadowExpt.UnableToLoadLibrary ex)
         {
            // A load failure does not throw. It logs the cause, that shadow copy will not run, and
            // that backup continues normally, both locally and to the server.
            event.fireLogWarnEvent(res.getMessage("COMMON_ERROR", ex.getMessage()));
            event.fireLogServerWarnEvent(res.getMessage("COMMON_ERROR", ex.getMessage()));
            event.fireLogWarnEvent(res.getMessage("SC_NOT_RUN"));
            event.fireLogServerWarnEvent(res.getMessage("SC_NOT_RUN"));
            event.fireLogInfoEvent(res.getMessage("SC_NORMAL_RUN"));
            event.fireLogServerInfoEvent(res.getMessage("SC_NORMAL_RUN"));
         }
      }
   }

   public native long getVolumeShadowName(ArrayList volList, int nCnt, BackupSetEvent event, String debugFlag);

   public native long getVolumeShadowNameByOtherProvider(ArrayList volList, int nCnt, BackupSetEvent event, String debugFlag, boolean autoRetry);

   public native boolean isShadowExist(String path);

   public native void SetBackupFinish(long lPointer, boolean finish, BackupSetEvent event);

   // Stops the monitor thread, then tells the native side that the backup has finished
   public void SetBackupfinish(boolean finish)
   {
      if (debug)
      {
         System.out.println(" [ShadowCopy.SetBackupfinish] Class pointer"
            + new Long(lPointer).toString());
      }
      
      // Only a live monitor thread is signalled. The flag is cleared before the wake-up, so code
      // reading monitoring after being woken already sees false.
      if (monitorThread != null && monitorThread.isAlive())
      {
         monitoring = false;
         shadowWatcher.wakeUp();
      }

      // lPointer holds whatever the last successful native call returned; if none succeeded, it
      // still has its default.
      SetBackupFinish(lPointer, finish, event);
   }


   public void getVolumeShadowName(ArrayList volList, boolean debugFlag)
   {
      // Convenience form that always enables autoRetry.
      getVolumeShadowName(volList, debugFlag, true);
   }
   
   //call DLL function
   public void getVolumeShadowName(ArrayList volList, boolean debugFlag, boolean autoRetry)
   {
      // Earlier entries are dropped before the lock is taken, so lookups during the native call
      // see only entries added since.
      volumes.clear();

      synchronized(lock)
      {
         try
         {
            // The native side receives the debug choice as the string "DEBUG" or "NODEBUG".
            String debug = "NODEBUG";
            if (debugFlag)
            {
               debug = "DEBUG";
            }

            //Call Other Backup Provider Shadow Set
            lPointer =
               getVolumeShadowNameByOtherProvider(volList, volList.size(), this.event, debug, autoRetry);
            
            // monitoring is set before start(), so the flag is already true when the new thread
            // begins; keepShadowAlive gets this instance and the same volume list.
            monitoring = true;
            keepShadowAlive sKeepAlive = new keepShadowAlive(this, volList);
            monitorThread = new Thread(sKeepAlive, "ShadowCopy Monitor");
            monitorThread.start();
         }
         catch (Exception e)
         {
            // Failure is reported, not thrown. A null message or the literal "<Unknown error
            // code>" gives the generic VSS_UNKNOWN_ERROR text; any other message goes through
            // translateError. Both are logged as information, followed by the normal-run notice.
            // lPointer keeps its previous value because the assignment never completed, and no
            // monitor thread is started.
            String es = e.getMessage();

            String strErrorCode = "";
            if (es != null && !"<Unknown error code>".equals(es))
            {
               strErrorCode = translateError(es);
            }
            else
            {
               strErrorCode = res.getMessage("VSS_UNKNOWN_ERROR");
            }
            es = res.getMessage("COMMON_ERROR", strErrorCode);
            event.fireLogInfoEvent(es);
            event.fireLogServerInfoEvent(es);
            event.fireLogInfoEvent(res.getMessage("SC_NORMAL_RUN"));
            event.fireLogServerInfoEvent(res.getMessage("SC_NORMAL_RUN"));
         }
      } //end of synchronized

   }

   //  The function to load shadow copy DLL
   private static synchronized void loadLibrary() throws ShadowExpt.UnableToLoadLibrary
   {
      // static synchronized plus the flag: concurrent constructors wait here, and the library
      // loads at most once per JVM.
      if (libraryLoaded)
      {
         return;
      }
      
      String lib = null;
      
      // The base name is chosen from the XP and 64-bit flags; System.loadLibrary adds the platform
      // file form, so on Windows "shwcpyxp64" is looked up as shwcpyxp64.dll.
      if (AppConfig.isWindowsXP && AppConfig.is64Bit)
      {
         lib = "shwcpyxp64"; // Win XP 64bit
      }
      else if (AppConfig.isWindowsXP && !AppConfig.is64Bit)
      {
         lib = "shwcpyxp32"; // Win XP 32bit
      }
      else if (AppConfig.is64Bit)
      {
         lib = "shwcpy2k364"; // Win Server 2003 64bit
      }
      else
      {
         if (AppConfig.is64Bit)
         {
            throw new ShadowExpt.UnableToLoadLibrary("[ShadowCopy.loadDLL] Unsupported operating system");
         }
         lib = "shwcpy2k332"; // Win Server 2003 32bit
      }

      try
      {
         if (debug)
         {
            System.out.println(LogUtil
               .getPrefix() + " [ShadowCopy.loadDLL] Loading " + lib + ".dll");
         }
         System.loadLibrary(lib);
         
      }
      catch (SecurityException ex)
      {
         // Both load failures become UnableToLoadLibrary carrying only the library name; the
         // original message and stack trace are printed only when debug is on.
         String exMsg = ex.getMessage();

         if (debug)
         {
            System.out.println(LogUtil
               .getPrefix() + " [ShadowCopy.loadDLL][SecurityException] " + exMsg);
            ex.printStackTrace();
         }
         throw new ShadowExpt.UnableToLoadLibrary(lib);
      }
      catch (UnsatisfiedLinkError ex)
      {
         String exMsg = ex.getMessage();

         if (debug)
         {
            System.out.println(LogUtil
               .getPrefix() + " [ShadowCopy.loadDLL][UnsatisfiedLinkError] " + exMsg);
            ex.printStackTrace();
         }
         throw new ShadowExpt.UnableToLoadLibrary(lib);
      }

      // Set library loaded flag to true
      libraryLoaded = true;

      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.loadDLL] Loaded " + lib + ".dll successfully");
      }
   }

   public void addToMap(String key, String value)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.addToMap] volume='" + key + "' shadow='" + value + "'");
      }

      // A backslash is appended only when the key contains none at all, so "C:" becomes "C:\"
      // while a key with an inner backslash stays as is; addToID and addToOriginalPath test the
      // ending instead.
      if (key.indexOf("\\") == -1)//back slash not exist, need to add
      {
         key += "\\";
      }

      boolean bModify = false;

      // Linear scan for an equal key. A match updates that ShadowVolume in place; otherwise a new
      // one is added. The three add methods can therefore arrive in any order and still build one
      // record per volume.
      Iterator i = volumes.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry me = (Map.Entry) i.next();
         String sKey = (String) me.getKey();

         if (key.equals(sKey))
         {
            bModify = true;
            ShadowVolume sv = (ShadowVolume) me.getValue();
            sv.setShadowPath(value);
         }
      }

      if (bModify == false)
      {
         ShadowVolume sv = new ShadowVolume(key);
         sv.setShadowPath(value);
         volumes.put(key, sv);
      }
   }

   //  The function to store the ID and Volume pair
   public void addToID(String key, String value)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.addToID] volume='" + key + "' VSSID='" + value + "'");
      }
      boolean bModify = false;
      // On Windows File.separator is "\", so "C:" and "C:\" both become the key "C:\", matching
      // what addToMap stores.
      if (!key.endsWith(File.separator))
         key += File.separator;

      Iterator i = volumes.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry me = (Map.Entry) i.next();
         String sKey = (String) me.getKey();

         if (key.equals(sKey))
         {
            bModify = true;
            ShadowVolume sv = (ShadowVolume) me.getValue();
            sv.setSnapShotID(value);
         }
      }

      if (bModify == false)
      {
         ShadowVolume sv = new ShadowVolume(key);
         sv.setSnapShotID(value);
         volumes.put(key, sv);
      }
   }

   //  The function to store the Volume and Original Volume name pair
   public void addToOriginalPath(String key, String value)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.addToOrginalPath] volume='" + key + "'" + " Original Volume='" + value + "'");
      }
      boolean bModify = false;

      if (!key.endsWith(File.separator))
         key += File.separator;

      // Trims the trailing separator from the original name, so "D:\" becomes "D:"; that separator
      // is the last character, which lastIndexOf finds.
      if (value.endsWith(File.separator))
      {
         value = value.substring(0, value.lastIndexOf(File.separator));
      }

      Iterator i = volumes.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry me = (Map.Entry) i.next();
         String sKey = (String) me.getKey();

         if (key.equals(sKey))
         {
            bModify = true;
            ShadowVolume sv = (ShadowVolume) me.getValue();
            sv.setOriginalVolumeName(value);
         }
      }

      if (bModify == false)
      {
         ShadowVolume sv = new ShadowVolume(key);
         sv.setOriginalVolumeName(value);
         volumes.put(key, sv);
      }
   }

   // return volume name with given snapshot id
   public String getIDToVolume(String id)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.getIDToVolume] VSSID='" + id + "'");
      }
      // Returns the volume name of the first entry whose snapshot ID equals id; with no match, id
      // itself is returned.
      Iterator i = volumes.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry me = (Map.Entry) i.next();
         ShadowVolume sv = (ShadowVolume) me.getValue();
         String volumeID = sv.getSnapShotID();
         if (volumeID != null)
         {
            if (id.equals(volumeID))
               return sv.getVolumeName();
         }
      }
      return id;
   }

   // Return the origional name with given volume
   public String getOriginalName(String sVolume)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.getOrginalName] sVolume='" + sVolume + "'");
      }

      // Needs an exact key match, trailing separator included: "C:\" finds the entry but "C:"
      // falls through unchanged. The input also comes back when a matching entry has no original
      // name set.
      Iterator i = volumes.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry me = (Map.Entry) i.next();
         String sKey = (String) me.getKey();
         if (sVolume.equals(sKey))
         {
            ShadowVolume sv = (ShadowVolume) me.getValue();
            String sValue = sv.getOriginalVolumeName();
            if (sValue != null)
            {
               return sValue;
            }
         }
      }

      return sVolume;
   }

   // Return the path to shadow copy given a volume name path
   public String VolumeToShadowPath(String sInputPath)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.VolumeToShadowPath] sInputPath='" + sInputPath + "'");
      }

      // Uses the first entry, in HashMap iteration order, whose non-empty key prefixes the input.
      // Example: key "C:\" with shadow name "S" turns "C:\data\a.txt" into "S" + "\" +
      // "data\a.txt" = "S\data\a.txt". A matching entry with an empty shadow name returns the
      // input at once, without trying other keys.
      Iterator iterator = volumes.entrySet().iterator();

      while (iterator.hasNext())
      {
         Map.Entry me = (Map.Entry) iterator.next();
         String sKey = (String) me.getKey();

         if (sKey != null && sInputPath.startsWith(sKey) && !"".equals(sKey))
         {
            ShadowVolume sv = (ShadowVolume) me.getValue();
            if (sv != null)
            {
               String sValue = sv.getShadowName();

               if (sValue != null && !"".equals(sValue))
               {
                  // Debug Log
                  AppLog.log("sInputPath", sInputPath);
                  // Every translation is written to AppLog whether or not debug is on.
                  AppLog.log("sKey", sKey);

                  String sRemainingPath = sInputPath.substring(sKey.length());

                  return sValue + File.separator + sRemainingPath;
               }
               else
               {
                  return sInputPath;   // the shadow name is empty, return the original volume
               }
            }
         }
      }

      return sInputPath;     // no shadowvolume found, return the original volume
   }

   // Return the path to origional volume given a path to shadow path
   public String ShadowPathToVolume(String sInputPath)
   {
      if (debug)
      {
         System.out.println(LogUtil
            .getPrefix() + " [ShadowCopy.ShadowPathToVolume] sInputPath='" + sInputPath + "'");
      }

      // Inverse of VolumeToShadowPath: the shadow-name prefix and the one character after it are
      // dropped and the volume key is prepended. So "S\data\a.txt" with key "C:\" gives
      // "C:\data\a.txt"; an input equal to the shadow name maps to the bare key; entries with a
      // null shadow name are skipped.
      Iterator i = volumes.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry me = (Map.Entry) i.next();
         ShadowVolume sv = (ShadowVolume) me.getValue();
         String sValue = sv.getShadowName();
         if (sValue != null)
         {
            if (sInputPath.startsWith(sValue))
            {
               String sKey = (String) me.getKey();
               if (sValue.length() < sInputPath.length())
                  return sKey + sInputPath.substring(sValue.length() + 1);
               else
                  return sKey;
            }
         }
      }
      return sInputPath;
   }

   //The function to store a variable, when snapshot has been created
   public void SetSnapShotCreate(boolean create)
   {
      if (debug)
      {
         System.out.println(" [ShadowCopy.SetSnapShotCreate] SnapShot Created");
      }
      // A plain field write; within this class, only IsSnapShotCreated reads snapShotCreated.
      snapShotCreated = create;
   }

   //function to test snapshot has been created or not
   public boolean IsSnapShotCreated()
   {
      if (debug)
      {
         System.out.println(" [ShadowCopy.IsSnapShotCreated]" + new Boolean(snapShotCreated).toString());
      }
      return snapShotCreated;
   }

   //Used by getVolumeShadowName, to get all error description
   private String translateError(String port)
   {
      // Each listed error name doubles as its resource key, so a match returns localized text; an
      // unlisted name comes back unchanged and is shown raw.
      if (port.equals("VSS_E_BAD_STATE"))
         port = res.getMessage("VSS_E_BAD_STATE");

      else if (port.equals("VSS_E_PROVIDER_ALREADY_REGISTERED"))
         port = res.getMessage("VSS_E_PROVIDER_ALREADY_REGISTERED");
      else if (port.equals("VSS_E_PROVIDER_NOT_REGISTERED"))
         port = res.getMessage("VSS_E_PROVIDER_NOT_REGISTERED");
      else if (port.equals("VSS_E_PROVIDER_VETO"))
         port = res.getMessage("VSS_E_PROVIDER_VETO");
      else if (port.equals("VSS_E_PROVIDER_IN_USE"))
         port = res.getMessage("VSS_E_PROVIDER_IN_USE");

      else if (port.equals("VSS_E_OBJECT_NOT_FOUND"))
         port = res.getMessage("VSS_E_OBJECT_NOT_FOUND");

      else if (port.equals("VSS_S_ASYNC_PENDING"))
         port = res.getMessage("VSS_S_ASYNC_PENDING");
      else if (port.equals("VSS_S_ASYNC_FINISHED"))
         port = res.getMessage("VSS_S_ASYNC_FINISHED");
      else if (port.equals("VSS_S_ASYNC_CANCELLED"))
         port = res.getMessage("VSS_S_ASYNC_CANCELLED");
      else if (port.equals("VSS_S_ASYNC_CANCELLED"))
         port = res.getMessage("VSS_S_ASYNC_CANCELLED");
      else if (port.equals("VSS_E_VOLUME_NOT_SUPPORTED"))
         port = res.getMessage("VSS_E_VOLUME_NOT_SUPPORTED");
      else if (port.equals("VSS_E_VOLUME_NOT_SUPPORTED_BY_PROVIDER"))
         port = res.getMessage("VSS_E_VOLUME_NOT_SUPPORTED_BY_PROVIDER");
      else if (port.equals("VSS_E_UNEXPECTED_PROVIDER_ERROR"))
         port = res.getMessage("VSS_E_UNEXPECTED_PROVIDER_ERROR");
      else if (port.equals("VSS_E_CORRUPT_XML_DOCUMENT"))
         port = res.getMessage("VSS_E_CORRUPT_XML_DOCUMENT");
      else if (port.equals("VSS_E_INVALID_XML_DOCUMENT"))
         port = res.getMessage("VSS_E_INVALID_XML_DOCUMENT");
      else if (port.equals("VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED"))
         port = res.getMessage("VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED");
      else if (port.equals("VSS_E_FLUSH_WRITES_TIMEOUT"))
         port = res.getMessage("VSS_E_FLUSH_WRITES_TIMEOUT");
      else if (port.equals("VSS_E_HOLD_WRITES_TIMEOUT"))
         port = res.getMessage("VSS_E_HOLD_WRITES_TIMEOUT");
      else if (port.equals("VSS_E_UNEXPECTED_WRITER_ERROR"))
         port = res.getMessage("VSS_E_UNEXPECTED_WRITER_ERROR");
      else if (port.equals("VSS_E_SNAPSHOT_SET_IN_PROGRESS"))
         port = res.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
      else if (port.equals("VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED"))
         port = res.getMessage("VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED");
      else if (port.equals("VSS_E_WRITER_INFRASTRUCTURE"))
         port = res.getMessage("VSS_E_WRITER_INFRASTRUCTURE");
      else if (port.equals("VSS_E_WRITER_NOT_RESPONDING"))
         port = res.getMessage("VSS_E_WRITER_NOT_RESPONDING");
      else if (port.equals("VSS_E_WRITER_ALREADY_SUBSCRIBED"))
         port = res.getMessage("VSS_E_WRITER_ALREADY_SUBSCRIBED");
      else if (port.equals("VSS_E_UNSUPPORTED_CONTEXT"))
         port = res.getMessage("VSS_E_UNSUPPORTED_CONTEXT");
      else if (port.equals("VSS_E_VOLUME_IN_USE"))
         port = res.getMessage("VSS_E_VOLUME_IN_USE");
      else if (port.equals("VSS_E_MAXIMUM_DIFFAREA_ASSOCIATIONS_REACHED"))
         port = res.getMessage("VSS_E_MAXIMUM_DIFFAREA_ASSOCIATIONS_REACHED");
      else if (port.equals("VSS_E_INSUFFICIENT_STORAGE"))
         port = res.getMessage("VSS_E_INSUFFICIENT_STORAGE");
      else if (port.equals("VSS_E_NO_SNAPSHOTS_IMPORTED"))
         port = res.getMessage("VSS_E_NO_SNAPSHOTS_IMPORTED");
      else if (port.equals("VSS_S_SOME_SNAPSHOTS_NOT_IMPORTED"))
         port = res.getMessage("VSS_S_SOME_SNAPSHOTS_NOT_IMPORTED");
      else if (port.equals("VSS_E_SOME_SNAPSHOTS_NOT_IMPORTED"))
         port = res.getMessage("VSS_E_SOME_SNAPSHOTS_NOT_IMPORTED");
      else if (port.equals("VSS_E_MAXIMUM_NUMBER_OF_REMOTE_MACHINES_REACHED"))
         port = res.getMessage("VSS_E_MAXIMUM_NUMBER_OF_REMOTE_MACHINES_REACHED");
      else if (port.equals("VSS_E_REMOTE_SERVER_UNAVAILABLE"))
         port = res.getMessage("VSS_E_REMOTE_SERVER_UNAVAILABLE");
      else if (port.equals("VSS_E_REMOTE_SERVER_UNSUPPORTED"))
         port = res.getMessage("VSS_E_REMOTE_SERVER_UNSUPPORTED");
      else if (port.equals("VSS_E_REVERT_IN_PROGRESS"))
         port = res.getMessage("VSS_E_REVERT_IN_PROGRESS");
      else if (port.equals("VSS_E_REVERT_VOLUME_LOST"))
         port = res.getMessage("VSS_E_REVERT_VOLUME_LOST");

      else if (port.equals("VSS_E_REBOOT_REQUIRED"))
         port = res.getMessage("VSS_E_REBOOT_REQUIRED");

      return port;
   }

   /**
    * Synchronized on the instance, not the static lock. Native code is asked about each volume key
    * with a backslash appended. The first missing shadow gives false; an empty map gives true, as
    * does an unbound library, via UnsatisfiedLinkError.
    */
   public synchronized boolean isSnapShotExist()
   {
      try
      {
         boolean isShadowExist = true;
         Iterator i = volumes.entrySet().iterator();
         while (i.hasNext())
         {
            Map.Entry me = (Map.Entry) i.next();
            String k = (String) me.getKey();
            if (!isShadowExist(k + "\\"))
            {
               isShadowExist = false;
               break;
            }
         }
         return isShadowExist;
      }
      catch (UnsatisfiedLinkError err)
      {
         return true;
      }
   }

   static Sleeper getShadowWatcher(ShadowCopy sc)
   {
      // Package-level static accessor for the private sleeper that SetBackupfinish wakes.
      return sc.shadowWatcher;
   }

}
