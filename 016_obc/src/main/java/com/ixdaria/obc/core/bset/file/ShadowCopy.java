/*
 * Wraps a native Windows snapshot library for one backup run. The constructor loads the
 * platform-specific library once per process. getVolumeShadowName hands a list of volumes to the
 * native side and starts a monitor thread, and SetBackupfinish stops that thread and reports the
 * finish with the handle the creation call returned. The volumes map, filled by the add methods,
 * translates paths between a live volume and its snapshot in both directions. Creation is
 * serialized across all instances by a static lock, and the monitor polls isSnapShotExist each
 * minute until monitoring is cleared or a snapshot check fails.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.BackupLogger;
import com.ixdaria.obc.DateFormatter;
import com.ixdaria.obc.OsInfo;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bridges to a native snapshot library. volumes maps a volume name, normally ending in a
 * separator, to its ShadowVolume; the add methods and path mappers work on that map.
 */
public class ShadowCopy {
    /**
     * Raw value of the system property; debug is true only when it equals "true" ignoring case,
     * and then each method traces its arguments to standard output.
     */
    public static final String debugProperty;
    public static final boolean debug;
    /**
     * One lock object shared by every instance, so only one native snapshot creation runs at a
     * time in the process.
     */
    private static final Object lock;
    private ObcRes res;

    public HashMap volumes = new HashMap();

    // TRUE if library is successfully loaded
    public static boolean libraryLoaded = false;

    /**
     * Receives every local and server log event and is also passed to each native call that takes
     * an event.
     */
    private BackupSetEvent event;

    /**
     * Handle returned by the native creation call in getVolumeShadowName and handed back to the
     * native finish call in SetBackupfinish.
     */
    private long shadowHandle;
    public boolean snapShotCreated = false;

    private Thread monitorThread = null;
    /**
     * Loop condition of the monitor thread; set true only after a successful native creation call
     * and cleared by SetBackupfinish.
     */
    public boolean monitoring = false;

    /**
     * Shared with the monitor thread through getWaiter so that SetBackupfinish can call wakeUp on
     * the same Sleeper the thread sleeps on.
     */
    private Sleeper waiter = new Sleeper();
    
    public ShadowCopy(BackupSetEvent event) {
    	this.res = AppContext.getObcRes();
        this.event = event;
		
        // On any other platform no library is loaded and libraryLoaded stays false.
        if (OsInfo.IS_WINDOWS_MODERN) {
             try {
             	loadDLL();
             }
             catch (ShadowExpt.UnableToLoadLibrary e) {
                 event.fireLogWarnEvent(res.formatMessage("COMMON_ERROR", e.getMessage()));
                 event.fireLogServerWarnEvent(res.formatMessage("COMMON_ERROR", e.getMessage()));
                 event.fireLogWarnEvent(res.getMessage("SC_NOT_RUN"));
                 event.fireLogServerWarnEvent(res.getMessage("SC_NOT_RUN"));
                 event.fireLogInfoEvent(res.getMessage("SC_NORMAL_RUN"));
                 event.fireLogServerInfoEvent(res.getMessage("SC_NORMAL_RUN"));
             }
        }
    }

    public final void SetBackupfinish(boolean isReStart) {
        if (debug) {
			System.out.println(" [ShadowCopy.SetBackupfinish] Class pointer" + new Long(shadowHandle).toString());
        }

        // Clearing the flag ends the monitor loop, and wakeUp is called on the Sleeper the thread
        // sleeps on for up to 60 seconds.
        if (monitorThread != null && monitorThread.isAlive()) {
            monitoring = false;
            waiter.wakeUp();
        }

        SetBackupFinish(shadowHandle, isReStart, event);
    }

    /**
     * Same as the three-argument form with blExcludeOtherBackupApp set to true.
     */
    public final void getVolumeShadowName(ArrayList volumes, boolean isVerbose) {
    	getVolumeShadowName(volumes, isVerbose, true);
    }
    
    public final void getVolumeShadowName(ArrayList volumes, boolean isVerbose, boolean blExcludeOtherBackupApp) {

        // Clears the instance map; the parameter named volumes is the list passed to native code
        // and is not the same object.
        this.volumes.clear();

        synchronized (lock) {
            try {
				// The verbose flag reaches the native side as the string "DEBUG" or "NODEBUG".
				String sVerbose = "NODEBUG";
				if (isVerbose) {
					sVerbose = "DEBUG";
				}
				// Passes the list with its size; if this call throws, monitoring is not set and no
				// monitor thread starts.
				shadowHandle = getVolumeShadowNameByOtherProvider(volumes, volumes.size(), event, sVerbose, blExcludeOtherBackupApp);
				monitoring = true;
			    // The monitor gets this instance and the same list, and runs until SetBackupfinish
			    // clears monitoring or a snapshot check fails.
			    keepShadowAlive monitorShadow = new keepShadowAlive(this, volumes);
                monitorThread = new Thread(monitorShadow, "ShadowCopy Monitor");
                monitorThread.start();
            }
            catch (Exception e) {
                // Messages that match a known code are localized by translateError; a null message
                // is logged as an unknown error. Both branches end with the info line that the
                // backup runs normally.
                String sError = e.getMessage();
				if (sError != null) {
    				event.fireLogInfoEvent(res.formatMessage("COMMON_ERROR", translateError(sError)));
    				event.fireLogServerInfoEvent(res.formatMessage("COMMON_ERROR", translateError(sError)));
    				
    				event.fireLogInfoEvent(res.getMessage("SC_NORMAL_RUN"));
    				event.fireLogServerInfoEvent(res.getMessage("SC_NORMAL_RUN"));
				}
				else {
    				event.fireLogInfoEvent("[Error] Unknown error");
    				event.fireLogServerInfoEvent("[Error] Unknown error");
    				
    				event.fireLogInfoEvent(res.getMessage("SC_NORMAL_RUN"));
    				event.fireLogServerInfoEvent(res.getMessage("SC_NORMAL_RUN"));
				}
            }
        }
	}
	
    /**
     * Static and synchronized, so concurrent constructors load the library at most once;
     * libraryLoaded is set only after System.loadLibrary returns.
     */
    private final static synchronized void loadDLL() throws ShadowExpt.UnableToLoadLibrary {
        // already loaded
        if (libraryLoaded == true) {
            return;
        }

        String libraryName = "";
        // Picks the library by platform. For example, XP on 64-bit gives shwcpyxp64, a 64-bit
        // non-XP system gives shwcpy2k364, and a 32-bit non-XP system gives shwcpy2k332.
        if (OsInfo.IS_WINXP && OsInfo.IS_64_BIT) {
			libraryName = "shwcpyxp64";
        }
        else if (OsInfo.IS_WINXP && !OsInfo.IS_64_BIT) {
            libraryName = "shwcpyxp32";
        }
        else if (OsInfo.IS_64_BIT) {
            libraryName = "shwcpy2k364";
        }
        else {
            if (OsInfo.IS_64_BIT) {
                throw new ShadowExpt.UnableToLoadLibrary("[ShadowCopy.loadDLL] Unsupported operating system");
            }
            libraryName = "shwcpy2k332";
        }
        
        // load library
		try {
		    if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.loadDLL] Loading " + libraryName + ".dll");
		    // System.loadLibrary maps the base name to the platform file name, on Windows the name
		    // plus ".dll".
		    System.loadLibrary(libraryName);
		}
		catch (SecurityException e) {
            String message = e.getMessage();
            if (debug) {
                System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.loadDLL][SecurityException] "+ message);
                e.printStackTrace();
            }
            // Both failure kinds become UnableToLoadLibrary built from the library name, which the
            // constructor then logs.
            throw new ShadowExpt.UnableToLoadLibrary(libraryName);
		}
		catch (UnsatisfiedLinkError e) {
            String message = e.getMessage();
            if (debug) {
                System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.loadDLL][UnsatisfiedLinkError] " + message);
                e.printStackTrace();
            }
            throw new ShadowExpt.UnableToLoadLibrary(libraryName);
		}
		
		libraryLoaded = true;
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.loadDLL] Loaded " + libraryName + ".dll successfully");
	}

	/**
	 *  If snapshot name already exist Add
	 *  else Create
     */ 
	public final void addToMap(String sVolume, String sShadowName) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.addToMap]" + " volume='" + sVolume + "'" + " shadow='" + sShadowName + "'");

        // Appends a backslash only when the name contains none, so "C:" becomes "C:\" while "C:\"
        // stays unchanged.
        if ((sVolume.indexOf("\\")) == -1) {
			sVolume += "\\";
        }

		boolean exist = false;
        // Scans the entries instead of calling get; on a matching key the existing entry's shadow
        // path is replaced, and any other fields set by addToID or addToOriginalPath are kept.
        Set pairsL = volumes.entrySet();
        Iterator iterL = pairsL.iterator();
        while (iterL.hasNext()) {
            Map.Entry me = (Map.Entry)iterL.next();
            String volume = (String)me.getKey();
            if (sVolume.equals(volume)) {
                exist=true;
				ShadowVolume vol = (ShadowVolume)me.getValue();
				vol.setShadowPath(sShadowName);
            }
        }
        if (!exist) {
            ShadowVolume sVolumeL = new ShadowVolume(sVolume);
            sVolumeL.setShadowPath(sShadowName);
            volumes.put(sVolume, sVolumeL);
        }
	} 

	public final void addToID(String sVolume, String sSSID) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.addToID]" + " volume='" + sVolume + "'" + " VSSID='" + sSSID + "'");
		boolean exist = false;
                
		// Keys end with the separator, so "C:" and "C:\" share one entry; on Windows "D:" becomes
		// "D:\".
		if (!sVolume.endsWith(File.separator)) { 
			sVolume += File.separator;
		}
		
        Set pairsL = volumes.entrySet();
        Iterator iterL = pairsL.iterator();
        while (iterL.hasNext()) {
            Map.Entry me = (Map.Entry)iterL.next();
            String volume = (String)me.getKey();
            if (sVolume.equals(volume)) {
                exist = true;
				ShadowVolume vol = (ShadowVolume)me.getValue();
				vol.setSnapShotID(sSSID);
            }
        }
        if (!exist) {
            ShadowVolume sVolumeL = new ShadowVolume(sVolume);
            sVolumeL.setSnapShotID(sSSID);
            volumes.put(sVolume, sVolumeL);
        }

	}

	public final void addToOriginalPath(String sVolume, String sOriginalVolume) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.addToOrginalPath]" + " volume='" + sVolume + "'" + " Original Volume='" + sOriginalVolume + "'");
		boolean exist = false;
                
		if (!sVolume.endsWith(File.separator)) { 
			sVolume += File.separator;
		}

		// Drops the trailing separator from the original name, so "D:\" is stored as "D:".
		if (sOriginalVolume.endsWith(File.separator)) {
			sOriginalVolume = sOriginalVolume.substring(0, sOriginalVolume.lastIndexOf(File.separator));
		}
		
        Set pairsL = volumes.entrySet();
        Iterator iterL = pairsL.iterator();
        while (iterL.hasNext()) {
            Map.Entry me = (Map.Entry)iterL.next();
            String volume = (String)me.getKey();
            if (sVolume.equals(volume)) {
                exist = true;
				ShadowVolume vol = (ShadowVolume)me.getValue();
				vol.setOriginalVolumeName(sOriginalVolume);
            }
        }
        if (!exist) {
            ShadowVolume sVolumeL = new ShadowVolume(sVolume);
            sVolumeL.setOriginalVolumeName(sOriginalVolume);
            volumes.put(sVolume, sVolumeL);
        }

	}

	// get volume for given VSSID
	public final String getIDToVolume(String sSSID) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.getIDToVolume]" + " VSSID='" + sSSID + "'");
		// When no volume carries this ID, the ID itself is returned unchanged.
		String strR = sSSID;

		Set pairsL = volumes.entrySet();
        Iterator iterL = pairsL.iterator();
        while (iterL.hasNext()) {
            Map.Entry me = (Map.Entry)iterL.next();
			ShadowVolume vol = (ShadowVolume)me.getValue();
            String snapShotID = vol.getSnapShotID();
            // Entries created only by addToMap or addToOriginalPath have a null ID and are
            // skipped.
            if ((snapShotID != null) && (sSSID.equals(snapShotID))) {
				return vol.getVolumeName();
            }
        }

		return strR;
	}

	// get Original Name (no VSS) for the given volume
	public final String getOriginalName(String sVolume) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.getOrginalName]" + " sVolume='" + sVolume + "'");
        Set pairsL = volumes.entrySet();
        Iterator iterL = pairsL.iterator();
        while (iterL.hasNext()) {
            Map.Entry me = (Map.Entry)iterL.next();
            String volume = (String)me.getKey();
            if (sVolume.equals(volume)) {
				ShadowVolume vol = (ShadowVolume)me.getValue();
				String strOriginalVolumeName = vol.getOriginalVolumeName();
				// Returns the given volume when no key matches or when the entry has no original
				// name.
				if (strOriginalVolumeName != null) {
					return strOriginalVolumeName;				
				}
            }
        }

		return sVolume;
	}

	/**
	 *  Map file path to shadow name
	 *  Return :
	 *  if shadow exist, then mapped path
	 *  else simply return parameter sInputPath
	 */
	public final String VolumeToShadowPath(String sInputPath) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.VolumeToShadowPath]" + " sInputPath='" + sInputPath + "'");

		Set volumesSet = volumes.entrySet();
		Iterator volumesSetIterator = volumesSet.iterator();
		while (volumesSetIterator.hasNext()) {
			Map.Entry me = (Map.Entry) volumesSetIterator.next();
			String sKey = (String) me.getKey();
			
			// Takes the first key that is a prefix of the path. HashMap order is unspecified, so
			// when keys overlap the chosen entry depends on iteration order.
			if (sKey == null || !sInputPath.startsWith(sKey) || "".equals(sKey)) {
				continue;
			}
		
			ShadowVolume svVolume = (ShadowVolume)me.getValue();
			if (svVolume == null) {
				continue;
			}
			
			String sShadow = svVolume.getShadowName();
			if (sShadow != null &&
				!"".equals(sShadow)) {
				BackupLogger.logValue("sInputPath", sInputPath);
				BackupLogger.logValue("sKey", sKey);
				// Example: key "C:\", shadow "S", input "C:\data\a.txt": substring(3) gives
				// "data\a.txt", and the result is "S\data\a.txt".
				String sOutput = sInputPath.substring(sKey.length());
				return sShadow + File.separator + sOutput;
			}
			else {
				// The first prefix match decides the result: an empty or null shadow returns the
				// input without trying other keys.
				return sInputPath;
			}
		}
		
		return sInputPath;
	}

	public final String ShadowPathToVolume(String sInputPath) {
		if (debug)  System.out.println(DateFormatter.getTimestamp() + " [ShadowCopy.ShadowPathToVolume]" + " sInputPath='" + sInputPath + "'");

        Set pairsL = volumes.entrySet();
        Iterator iterL = pairsL.iterator();
        while (iterL.hasNext()) {
            Map.Entry me = (Map.Entry)iterL.next();

			ShadowVolume vol = (ShadowVolume)me.getValue();
            String sv = vol.getShadowName();
            // Requires the separator after the shadow name, so shadow "S" matches "S" and "S\x"
            // but not "S2\x".
            if ((sv != null) && (sInputPath.equals(sv) || sInputPath.startsWith(sv + File.separator))) {
				String volName = (String)me.getKey();
				if (sv.length() < sInputPath.length()) {
					// Example: shadow "S", key "C:\", input "S\data\a.txt": substring(2) gives
					// "data\a.txt", and the result is "C:\data\a.txt". An input equal to "S"
					// returns "C:\".
					String dup = sInputPath.substring(sv.length() + 1);
					return (volName + dup);
				} else
					return (volName);
            }
        }

		return sInputPath;
	}

	public final void SetSnapShotCreate(boolean bSuccess) {
		if (debug)  System.out.println(" [ShadowCopy.SetSnapShotCreate] SnapShot Created");
		// Records the success value passed in; false is stored as well.
		snapShotCreated = bSuccess;
	} 

	public final boolean IsSnapShotCreated() {
		if (debug)  System.out.println(" [ShadowCopy.IsSnapShotCreated]" + (new Boolean(snapShotCreated)).toString());
		return snapShotCreated;
	} 

	private final String translateError(String sErrID) {
		// Six known codes are replaced by their resource messages, and any other string is
		// returned as given.
		String sErrMsg = sErrID;

		if (sErrMsg.equals("VSS_E_BAD_STATE"))
			sErrMsg = res.getMessage("VSS_E_BAD_STATE");
		if (sErrMsg.equals("VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED"))
			sErrMsg = res.getMessage("VSS_E_MAXIMUM_NUMBER_OF_VOLUMES_REACHED");
		if (sErrMsg.equals("VSS_E_SNAPSHOT_SET_IN_PROGRESS"))
			sErrMsg = res.getMessage("VSS_E_SNAPSHOT_SET_IN_PROGRESS");
		if (sErrMsg.equals("VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED"))
			sErrMsg = res.getMessage("VSS_E_MAXIMUM_NUMBER_OF_SNAPSHOTS_REACHED");
		if (sErrMsg.equals("VSS_E_VOLUME_IN_USE"))
			sErrMsg = res.getMessage("VSS_E_VOLUME_IN_USE");
		if (sErrMsg.equals("VSS_E_VOLUME_NOT_SUPPORTED"))
			sErrMsg = res.getMessage("VSS_E_VOLUME_NOT_SUPPORTED");

		return sErrMsg;

	}

	/**
	 * Synchronized on this instance. It returns false at the first volume whose native check
	 * fails, and true when all pass or the map is empty.
	 */
	public synchronized final boolean isSnapShotExist() {
		try {
	        Set pairsL = volumes.entrySet();
	        Iterator iterL = pairsL.iterator();
	        while (iterL.hasNext()) {
	            Map.Entry me = (Map.Entry)iterL.next();
	
				// The native check receives each key with one more backslash appended, for example
				// "C:\" becomes "C:\\".
				String strShadowPath = (String)me.getKey()+ "\\";
				if (!isShadowExist(strShadowPath)) {
					return false;
				}
	        }
		}
		catch (UnsatisfiedLinkError e) {
			// native check unavailable; treat the snapshots as still present
		}

		return true;
	}
        
	public native long getVolumeShadowName(ArrayList volumes, int iCount, BackupSetEvent e, String iDebug);
	public native void SetBackupFinish(long id, boolean bFinish, BackupSetEvent e); 
	public native boolean isShadowExist(String strShadowPath);
	public native long getVolumeShadowNameByOtherProvider(ArrayList volumes, int iCount, BackupSetEvent e, String iDebug, boolean blExcludeOtherBackupApp);

	// gives the monitor thread access to the waiter
	public static final Sleeper getWaiter(ShadowCopy shadowCopy) {
		return shadowCopy.waiter;
	}

    static {
        // Read once at class load, so the property must be set before the class is first used.
        debugProperty = System.getProperty("com.ixdaria.obc.core.bset.file.ShadowCopy.debug");
        debug = "true".equalsIgnoreCase(debugProperty);
        lock = new Object();
    }

    /**
     * One volume of a shadow copy: its name, the path of its snapshot, the snapshot's ID and the
     * name of the volume the snapshot was taken of.
     */
    public static class ShadowVolume {
        /**
         * Holds the map key, so it is in the normalized form the add method produced.
         */
        private String volumeName;
        private String shadowName;
        private String snapShotID;
        private String originalVolumeName;

        public ShadowVolume(String volumeName) {
            this.volumeName = volumeName;
        }

        public final String getVolumeName() {
            return volumeName;
        }

        public final String getShadowName() {
            return shadowName;
        }

        public final void setShadowPath(String shadowName) {
            this.shadowName = shadowName;
        }

        public final String getSnapShotID() {
            return snapShotID;
        }

        public final void setSnapShotID(String snapShotID) {
            this.snapShotID = snapShotID;
        }

        public final String getOriginalVolumeName() {
            return originalVolumeName;
        }

        public final void setOriginalVolumeName(String originalVolumeName) {
            this.originalVolumeName = originalVolumeName;
        }
    }

    public static class keepShadowAlive implements Runnable {
        /**
         * The list given to getVolumeShadowName, held here with the owner.
         */
        ArrayList paths;
        private final ShadowCopy owner;

        public keepShadowAlive(ShadowCopy owner, ArrayList paths) {
            this.owner = owner;
            this.paths = paths;
        }

        // checks the snapshots every 60 seconds while monitoring is on
        public final void run() {
            try {
                // Any exception from the loop ends the thread quietly and leaves no log entry.
                monitorShadow();
            }
            catch (Exception e) { /* no implementation */ }
        }

        private final void monitorShadow() {
            // Checks the snapshots before the first sleep. For example, a failed check right after
            // creation ends the thread at once and leaves monitoring set.
            while (owner.monitoring && owner.isSnapShotExist()) {
                ShadowCopy.getWaiter(owner).sleep(60000L);
            }
        }
    }
}
