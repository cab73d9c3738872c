/*
 * Base for the native VM backup manager: it declares the JNI entry points and wraps them so
 * callers need not carry the native handle. startShadowCopy or startRestore stores that handle in
 * shadowCopyId, and each later wrapper passes it back. One of those two must therefore run first,
 * and a manager tracks one session at a time. getInstance always builds an MSHyperVMgr and records
 * the host name used as the server node key. The class also keeps volume-to-shadow path mappings
 * for translating paths both ways and a writer-to-path map of backup components.
 */
package com.ixdaria.afc.msvm;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupSetVersion;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MSVMManager
{
	
	/**
	 * List of supported Hyper-V server products.
	 */
	public static BackupSetVersion[] hyperVServers =
	{ 
		new BackupSetVersion("Microsoft Hyper-V Server"), 
		new BackupSetVersion("Microsoft Hyper-V Server R2")
	};
	
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.msvm.debug");
	
	/**
	 * Read once at class load; "true" in any letter case in the system property turns on the
	 * console tracing.
	 */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	
	public MSVMBackupEvent backupEvent = new MSVMBackupEvent();
	
	protected boolean snapshotActive = false;

	protected int retryCount = 0;

	/**
	 * Static, so the library is loaded once per JVM and the flag is shared by all managers.
	 */
	protected static boolean dllLoaded = false;
	
	protected boolean closed = false;
	
	// Node lists keyed by parent path
	protected HashMap nodeMap = new HashMap(128);
	
	// Native handle returned by startShadowCopy / startRestore.
	protected long shadowCopyId = 0;
	
	/**
	 * Keys are volume paths and values their shadow paths, as added by addShadowCopyPath; both
	 * translation methods scan it.
	 */
	public HashMap shadowPaths = new HashMap();
	
	// Keep track of a list of backup components ie. writers. 
	protected HashMap backupComponents = new HashMap();
	
	private static String serverName;

	public static MSVMManager getInstance(MSVMBackupEvent pEvent, String pAppName) 
			throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary
	{
		if (debugEnabled)
		{
			System.out.println(LogUtil.getTimestamp() + " [MSVMManager.getInstance]");
		}
		
		MSHyperVMgr msMgr = null;
		
		msMgr = new MSHyperVMgr(pEvent);
		// serverName is static and set only here, so getServerName returns null until getInstance
		// has run, and all instances share the last host name read.
		serverName = AppConfig.getHostName();
		
		return msMgr;
	}

	
	// *******************************************************************
	// ** Native Methods
	// *******************************************************************
	
	public native long startShadowCopy(BackupOption pOption, MSVMBackupEvent pEvent);
	public native void list(String pFullPath, MSVMBackupEvent pEvent);
	public native long startRestore(String snapshotName, String sParentSnapshot, String vmName, BackupOption pOption, MSVMBackupEvent pEvent);

	public native void endRestore(long pIVssBkupCompId, boolean pSuccess, MSVMBackupEvent pEvent);
	
	public native void endShadowCopy(long pIVssBkupCompId, boolean pSuccess, MSVMBackupEvent pEvent);
	public native void getFileList(long pIVssBkupCompId, String pCompName, BackupOption pOption);
	public native void setComponentSuccess(long pIVssBkupCompId, String pCompName, boolean pSuccess, MSVMBackupEvent pEvent);
	public native void saveComponentXML(long pIVssBkupCompId, String pCompName, MSVMBackupEvent pEvent);
	public native void saveWriterXML(long pIVssBkupCompId, String pCompName, MSVMBackupEvent pEvent);
	
	public String VolumeToShadowPath(String sPath)
	{
		Set set = shadowPaths.entrySet();
		Iterator iter = set.iterator();
		
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String sKey = (String) entry.getKey();
			// Skips null, empty and non-prefix keys; when several keys match, the one found first
			// in HashMap order wins.
			if (sKey == null || sPath.startsWith(sKey) == false || "".equals(sKey))
			{
				continue;
			}
			
			String sValue = (String) entry.getValue();
			if (sValue == null)
			{
				continue;
			}
			
			// Join the shadow path with the rest of the path.
			String sShadowPart = sValue;
			// Example: with key "C:\" mapped to "S1", "C:\data\a.txt" becomes "S1" + separator +
			// "data\a.txt". An empty shadow value returns the path unchanged without trying the
			// other entries.
			if (sShadowPart != null && !"".equals(sShadowPart))
			{
				String sRest = sPath.substring(sKey.length());
				
				return sShadowPart + File.separator + sRest;
			}
			else
			{
				return sPath;
			}
		}
		
		return sPath;
	}
	
	public String ShadowPathToVolume(String sPath)
	{		
		Set set = shadowPaths.entrySet();
		Iterator iter = set.iterator();
		
		while (iter.hasNext())
		{
			// Find matching VolumePath to ShadowPath
			Map.Entry entry = (Map.Entry) iter.next();
			String sVal1 = (String) entry.getValue();
			if (sVal1 == null || sPath.startsWith(sVal1) == false)
			{
				continue;
			}
			else
			{
				String sVol = (String) entry.getKey();
				
				// One character after the shadow prefix, the separator, is dropped: with "C:\"
				// mapped to "S1", "S1\data\a.txt" becomes "C:\data\a.txt", and a bare "S1" gives
				// "C:\".
				if (sVal1.length() < sPath.length())
				{
					return sVol + sPath.substring(sVal1.length() + 1);
				}
				else
				{
					return sVol;
				}
			}
		}
		
		return sPath;
	}
	
	public void addShadowCopyPath(String vol, String shadow)
	{
		shadowPaths.put(vol, shadow);
	}
	
	public void addBackupComponent(String sWriterName, String sPath)
	{
		// Names starting with the separator keep only their last segment, so "\Writer\Comp"
		// becomes "Comp"; other names are kept whole. A later call with the same writer name
		// replaces the earlier path.
		if (sWriterName.startsWith(File.separator))
		{
			sWriterName = sWriterName.substring(sWriterName.lastIndexOf(File.separator) + 1);
		}
		
		if (sPath.startsWith(File.separator))
		{
			sPath = sPath.substring(sPath.lastIndexOf(File.separator) + 1);
		}
		
		backupComponents.put(sWriterName, sPath);
	}
	
	public HashMap getBackupComponentList()
	{
		// Returns the live map, not a copy.
		return backupComponents;
	}
	
	public static String getServerName()
	{
		return serverName;
	}
	
	
	// *******************************************************************
	// ** Below are the reflect of the above native method.
	// ** Implementation is used to hide internal use variables.
	// *******************************************************************
	
	public abstract void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary;
	
	public abstract Collection list(String pFullPath);

	public void startShadowCopy(BackupOption pOption)
	{
		// Overwrites any earlier handle; every wrapper below uses the handle stored here or by
		// startRestore.
		shadowCopyId = startShadowCopy(pOption, backupEvent);
	}

	public void endShadowCopy(boolean pSuccess)
	{
		endShadowCopy(shadowCopyId, pSuccess, backupEvent);
	}
	
	public void getFileList(String pCompName, BackupOption pOption)
	{
		getFileList(shadowCopyId, pCompName, pOption);
	}
	
	public void finishBackupComponent(String pCompName, boolean pSuccess)
	{
		setComponentSuccess(shadowCopyId, pCompName, pSuccess, backupEvent);
	}
	
	public void saveComponentXML(String pCompName)
	{
		saveComponentXML(shadowCopyId, pCompName, backupEvent);
	}
	
	public void saveWriterXML(String pCompName)
	{
		saveWriterXML(shadowCopyId, pCompName, backupEvent);
	}
	
	public void startRestore(String nodeName,String snapshotName,String vmName,BackupOption pOption)
	{
		// The arguments pass in the same order to the native startRestore, and the handle it
		// returns replaces shadowCopyId.
		shadowCopyId = startRestore(nodeName,snapshotName,vmName, pOption, backupEvent);
	}
	
	public void  endRestore()
	{
		// Always reports success to the native side.
		endRestore(shadowCopyId, true, backupEvent);
	}

	public static abstract class BackupOption
	{
		public abstract boolean isInterrupted();

		public abstract boolean isComponentSelected(String pWriterName, String pComponentName);

		public abstract void addBackupPath(String pWriterName, String pComponentName, String pPath);

		public abstract void addRestorePath(String pWriterName, String pComponentName, String pPath);

		/**
		 * Returns an option that is never interrupted, selects no component and ignores every
		 * path.
		 */
		public static BackupOption getDefault()
		{
			return new BackupOption()
			{
				public boolean isInterrupted()
				{
					return false;
				}

				public boolean isComponentSelected(String pWriterName, String pComponentName)
				{
					return false;
				}

				public void addBackupPath(String pWriterName, String pComponentName, String pPath)
				{
				}

				public void addRestorePath(String pWriterName, String pComponentName, String pPath)
				{
				}
			};
		}
	}

	/**
	 * Node of the server / virtual machine tree.
	 */
	public static class Node
	{
		private String name;

		private String display;

		private String type;

		public Node(String pType, String pName, String pDisplay)
		{
			this.type = pType;
			this.name = pName;
			this.display = pDisplay;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public String toString()
		{
			// Returns the name, not the display text, so lists that print nodes show internal
			// names.
			return name;
		}

		public String getDisplay()
		{
			return display;
		}
	}
}
