/*
 * Holds the VMware application-version table and, on Windows, loads the PathSetup and vmgate
 * native libraries once before handing out one shared manager. getInstance runs the load on every
 * call, but the loaded flag makes repeat calls return at once. A failed load leaves the flag
 * false, so the next call tries again. The static lookups map version keys to display names and
 * default ports, and the instance methods test a key against each known version.
 */
package com.ixdaria.afc.vmware;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.backup.ScheduleTypeItem;
import com.ixdaria.backup.Platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class VMwareBackupManager
{
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.vm.vmware.debug");
	/**
	 * Debug output is on only when the system property equals "true", ignoring case; a missing
	 * property leaves it off.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(debugProperty);
	public static final boolean DEBUG = debug;
	
	/**
	 * Set only after both libraries load, or at once on other platforms, where nothing is loaded.
	 */
	private static boolean loaded = false;
	private static VMwareBackupManager instance = null;
	private final static Object lock = new Object();
	
	/**
	 * getDefaultPort and the isAppVersion methods hard-code these same keys, so a new entry here
	 * needs them updated too.
	 */
	public static ScheduleTypeItem appVersions[] = new ScheduleTypeItem[] {
		new ScheduleTypeItem("APPVERSION_VMSERVER2", "VMware Server 2"),
		new ScheduleTypeItem("APPVERSION_ESX", "VMware ESX"),
		new ScheduleTypeItem("APPVERSION_ESXI", "VMware ESXi")
	};
	
	public static VMwareBackupManager getInstance() throws VMwareLoadNativeLibraryException
	{
		synchronized (lock)
		{
			if (debug) System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.getInstance]");
			
			// Runs under lock, so the load and the first construction happen as one step;
			// loadNativeLibraries also synchronizes on the class.
			loadNativeLibraries();
		
			if (instance == null) instance = new VMwareBackupManager();
		}
		
		return instance;
	}
	
	private static synchronized void loadNativeLibraries() throws VMwareLoadNativeLibraryException
	{
		if (loaded) return;
		
		try
		{
			if (Platform.isWindows)
			{
				if (debug) System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDll] begin");
				
				// PathSetup is loaded first; if it throws, vmgate is not attempted and loaded
				// stays false.
				System.loadLibrary("PathSetup");
				
				if (debug) 
				{
					System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDll] PathSetup.dll loaded");
					
					String pathWin = null;
					String pathNix = null;
					
					// Failures while reading PATH are only printed, so they never stop vmgate from
					// loading.
					try
					{
						Process p = Runtime.getRuntime().exec("cmd.exe /c echo %PATH%");
						BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
						
						pathWin = stdInput.readLine(); stdInput.close();
						
						p = Runtime.getRuntime().exec("/bin/bash -c \"echo $PATH\"");
						stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
						
						pathNix = stdInput.readLine();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}

					System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDll] "
							+" PATH(win):"+pathWin+" PATH(nix):"+pathNix);
				}
				
				System.loadLibrary("vmgate");
				
				if (debug) System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDll] vmgate.dll loaded");
			}
		}
		catch (SecurityException e)
		{
			String emsg = e.getMessage();
			
			if (debug) 
			{
				System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDLL][SecurityException] "+emsg);
				e.printStackTrace();
			}
			
			// Both failure kinds are rethrown as the checked exception with the original message,
			// which callers of getInstance must handle.
			throw new VMwareLoadNativeLibraryException(emsg);
		}
		catch (UnsatisfiedLinkError e)
		{
			String emsg = e.getMessage();
			
			if (debug) 
			{
				System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDLL][UnsatisfiedLinkError] "+emsg);
				e.printStackTrace();
			}
			
			throw new VMwareLoadNativeLibraryException(emsg);
		}
		
		loaded = true;
		
		if (debug) System.out.println(LogUtil.getTimestamp()+" [VMwareBackupManager.loadDll] done");
	}
	
	private VMwareBackupManager()
	{
	}

	public static String getDisplayNameFromAppVersion(String version)
	{
		int i = ScheduleTypeItem.indexOfKey(appVersions, version);
	
		// An unknown key gives an empty string rather than null.
		if (i != -1) return appVersions[i].getDisplayName();
	
		return "";
	}

	/**
	 * The port of the host's web service API: 8333 for VMware Server 2, 443 for ESX and ESXi.
	 */
	public static String getDefaultPort(String appVersion)
	{
		if ("APPVERSION_VMSERVER2".equals(appVersion)) return "8333";
		if ("APPVERSION_ESX".equals(appVersion) || "APPVERSION_ESXI".equals(appVersion)) return "443";
		// Any other value, null included, raises IllegalArgumentException.
		throw new IllegalArgumentException("Unknown VMware version: " + appVersion);
	}

	public String getAppVersionFromDisplayName(String version)
	{
		int i = ScheduleTypeItem.indexOfDisplayName(appVersions, version);
		
		if (i != -1) return appVersions[i].getKey();
		
		return "";
	}
	
	public boolean isAppVersionVmserver(String appversion)
	{
		// A null argument throws NullPointerException here, as it does in the two checks below.
		return appversion.equals("APPVERSION_VMSERVER2");
	}
	
	public boolean isAppVersionESX(String appversion)
	{
		return appversion.equals("APPVERSION_ESX");
	}	

	public boolean isAppVersionESXi(String appversion)
	{
		return appversion.equals("APPVERSION_ESXI");
	}	
}
