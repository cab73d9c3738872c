/*
 * Gathers a snapshot of the host machine and returns each value plain or passed through Encryptor.
 * The values are an identifier taken from network hardware addresses, the OS name and its parts,
 * the system and CPU model, the memory size and the time zone. getInstance is the entry point: the
 * private constructor loads one platform helper into a static field, and then one per-OS get…Info
 * method fills the fields through the setters. Each lookup turns a missing or failing helper into
 * "" or -1. On Windows the CPU and memory lists are loaded first and then reduced to a model
 * string and a total.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.MacUtil;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.OperatingSystemFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;
import com.ixdaria.ani.util.MemoryInfo;

public class ComputerInfo
{
	/**
	 * Read once when the class loads; when true, caught errors and the collected values are
	 * printed to standard output.
	 */
	final public static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ComputerInfo.debug"));
	
	/**
	 * Read once when the class loads; when true, getInstance returns the all-empty result without
	 * creating any platform helper.
	 */
	final public static boolean skipInfoCollection = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ComputerInfo.skip"));
	
	/**
	 * The lowest network hardware address found by genUniqueID, or "" when none could be read.
	 */
	private String uniqueId;

	private String osType;
	private String osDistribution;
	private String osVersion;
	private String osPatch;
	private String osArch;
	private String osName;
	
	private String systemModel;
	private String cpuModel;
	/**
	 * Memory size as returned by the lookup; -1 means unknown, and getEncryptedRamSize maps it to
	 * "".
	 */
	private long ramSize;
	private String timezone;
	/**
	 * Raw list of CpuInfo entries, filled only on the Windows path and joined by
	 * getWindowsCpuModel.
	 */
	private ArrayList cpuInfoList = new ArrayList();
	
	/**
	 * These helpers are static, so each construction overwrites the helper shared by all
	 * instances; a null helper makes every lookup that uses it return its empty value.
	 */
	private static WindowsUtil windowsUtil;
	private static MacUtil macUtil;
	private static NixUtil nixUtil;
	
	/**
	 * Raw list of MemoryInfo entries, filled only on the Windows path and summed by getWindowsRam.
	 */
	private ArrayList memoryInfoList = new ArrayList();
	
	/**
	 * Used only by getInstance; the fields stay null and ramSize stays 0 until a get…Info method
	 * runs.
	 */
	private ComputerInfo() {
		initPlatformUtils();
	}

	/**
	 * Creates at most one helper, chosen by the OS flags. Any Throwable, including linkage errors
	 * while loading a helper, is swallowed and leaves that helper null.
	 */
	private void initPlatformUtils() {
		try {
			if (OperatingSystemFlags.IS_WINDOWS) {
				if (WindowsUtil.AVAILABLE) {
					windowsUtil = new WindowsUtil();
				}
			} else if (OperatingSystemFlags.IS_MAC) {
				System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
				// The version test compares strings, so "10.10" sorts below "10.2" because its
				// fourth character '1' is less than '2'; the regex admits 10.1x versions instead.
				// For example, "10.4.11" passes through compareTo, "10.13.6" passes through the
				// regex, and "10.1.5" fails both.
				if (OperatingSystemFlags.IS_MAC && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"))) {
					macUtil = new MacUtil();
				}
			} else if (OperatingSystemFlags.IS_UNIX ||
					   OperatingSystemFlags.IS_BSD)
			{
				// This single helper serves the Linux, FreeBSD and SunOS lookups.
				nixUtil = NixUtil.getInstance();
			}
			
		} catch (Throwable t) {
			if (debugEnabled) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Fills every field directly without calling any helper; getInstance uses it with "" and -1 to
	 * build the empty result.
	 */
	public ComputerInfo(
						String uniqueId, String osName, String osType, String osDistribution, String osVersion, String osPatch, String osArch, String systemModel, 
						String cpuModel, long ramSize, String timezone)
	{ 
		this.uniqueId=uniqueId;
		this.osName=osName;
		this.osType=osType;
		this.osPatch=osPatch;
		this.osDistribution=osDistribution;
		this.osVersion=osVersion;
		this.osArch=osArch;
		this.systemModel=systemModel;
		this.cpuModel=cpuModel;
		this.ramSize=ramSize;
		this.timezone=timezone;
	}

	/**
	 * Builds a filled instance for the current OS. Three cases return the empty result instead:
	 * collection is skipped, no OS flag matches, or an Exception is raised while filling, such as
	 * a Windows os.name without a second word. The ID is set before the OS step, so a failure
	 * there discards it as well.
	 */
	public static ComputerInfo getInstance() {
		if (skipInfoCollection) {
			return new ComputerInfo("", "", "", "", "", "", "", "", "", -1, "");
		}
		
		// Constructing the instance first loads the platform helper that the per-OS methods below
		// read.
		ComputerInfo ci = new ComputerInfo();
		
		try {
			ci.setID(genUniqueID());
			if (OperatingSystemFlags.IS_WINDOWS) {
				ci.getWindowsInfo();
			} else if (OperatingSystemFlags.IS_LINUX) {
				ci.getLinuxInfo();
			} else if (OperatingSystemFlags.IS_FREEBSD) {
				ci.getFreeBSDInfo();
			} else if (OperatingSystemFlags.IS_SUNOS) {
				ci.getSunOSInfo();
			} else if (OperatingSystemFlags.IS_MAC) {
				ci.getMacInfo();
			} else {
				return new ComputerInfo("", "", "", "", "", "", "", "", "", -1, "");
			}
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting ComputerInfo instance. Reason=" + e.getMessage());
			}
			return new ComputerInfo("", "", "", "", "", "", "", "", "", -1, "");
		}
		
		// Only instances that were filled without error reach this point.
		if (debugEnabled) {
			String message = "[Debug ComputerInfo] \n";
			message += "UID = " + ci.getID() + "\n";
			message += "OS_NAME = " + ci.getOSName() + "\n";
			message += "SYSTEM_MODEL = " + ci.getSystemModel() + "\n";
			message += "CPU_MODEL = " + ci.getCpuModel() + "\n";
			message += "RAM_SIZE = " + ci.getRamSize() + "\n";
			message += "TIMEZONE = " + ci.getTimezone() + "\n";
			
			System.out.println(message);
		}
		
		return ci;
	}

	public void setID(String id){uniqueId=id;}
	public String getID(){return uniqueId;}
	
	public void setOSType(String osType){this.osType=osType;}
	public String getOSType(){return osType;}
	
	public void setOSDistribution(String osDistribution){this.osDistribution=osDistribution;}
	public String getOSDistribution(){return osDistribution;}

	public void setOSVersion(String osVersion){this.osVersion=osVersion;}
	public String getOSVersion(){return osVersion;}
	
	public void setOSPatch(String osPatch){this.osPatch=osPatch;}
	public String getOSPatch(){return osPatch;}
	
	public void setOSArch(String osArch){this.osArch=osArch;}
	public String getOSArch(){return osArch;}
	
	public void setOSName(String osName){this.osName=osName;}
	public String getOSName(){return osName;}

	public void setSystemModel(String model){systemModel=model;}
	public String getSystemModel(){return systemModel;}
	
	public void setCpuModel(String cpu){cpuModel=cpu;}
	public String getCpuModel(){return cpuModel;}

	public void setRamSize(long ram){ramSize=ram;}
	public long getRamSize(){return ramSize;}

	public void setTimezone(String timezone){this.timezone=timezone;}
	public String getTimezone(){return timezone;}

	/**
	 * Each encrypted getter maps the empty value ("" or a ramSize of -1) to "" instead of
	 * encrypting it, so the empty result encrypts to empty strings.
	 */
	public String getEncryptedID(){return "".equals(uniqueId) ? "" : Encryptor.encrypt(uniqueId);}
	public String getEncryptedOSName(){return "".equals(osName) ? "" : Encryptor.encrypt(osName);}
	public String getEncryptedCpuModel(){return "".equals(cpuModel) ? "" : Encryptor.encrypt(cpuModel);}
	public String getEncryptedRamSize(){return (ramSize==-1) ? "" : Encryptor.encrypt(Long.toString(ramSize));}
	public String getEncryptedTimezone(){return "".equals(timezone) ? "" : Encryptor.encrypt(timezone);}
	public String getEncryptedSystemModel(){return "".equals(systemModel) ? "" : Encryptor.encrypt(systemModel);}

	/**
	 * Sorts the reported addresses in natural order and keeps the first, so the choice does not
	 * depend on the order they were found in; for example, ["b","a"] yields "a". An empty list
	 * makes get(0) throw, and the catch turns that into "".
	 */
	public static String genUniqueID(){
		String id="";
		
		try{
			ArrayList al=MacAddress.getInstance().getMacAddress();
			Collections.sort(al);
			if (al.get(0)!=null)
				id = (String)al.get(0);
		}catch(Exception e){
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Mac Address. Reason=" + e.getMessage());
			}
		}
		return id;
	}

	/**
	 * Splits os.name on single spaces, using the first word as the type and the second as the
	 * version. A one-word name throws ArrayIndexOutOfBoundsException, which getInstance turns into
	 * the empty result.
	 */
	public void getWindowsInfo(){
		String osNameFull=System.getProperty("os.name");
		String[] oss=osNameFull.split(" ");
		setOSType(oss[0]);
		setOSDistribution("");
		setOSVersion(oss[1]);
		String patch=getPatchLevel();
		setOSPatch(patch);
		String arch=System.getProperty("os.arch");
		setOSArch(arch);
		// Joins the full os.name, the patch and the arch, adding a space only before non-empty
		// parts; for example, "Windows 10", "" and "amd64" give "Windows 10 amd64".
		setOSName(osNameFull + (patch.equals("")?"":" ") + patch + (arch.equals("")?"":" ") + arch);
		// The system model must be set before getWindowsCpuModel, which reads it for the
		// virtual-machine prefix. Each load… call must also come before the getter that reduces
		// its list.
		setSystemModel(getWindowsSystemModel());
		loadWindowsCpuInfo();
		setCpuModel(getWindowsCpuModel());
		loadWindowsMemoryInfo();
		setRamSize(getWindowsRam());
		setTimezone(getOSTimezone());
	}
	
	/**
	 * Follows the same order as the other non-Windows paths: the type from os.name, then the
	 * distribution and version from the helper, an empty patch, and the system model before the
	 * CPU model because the CPU lookup reads it.
	 */
	public void getLinuxInfo() {
		String osName = System.getProperty("os.name");
		setOSType(osName);
		String disName = getLinuxDistribution();
		setOSDistribution(disName);
		String linuxVersion = getLinuxVersion();
		setOSVersion(linuxVersion);
		setOSPatch("");
		String arch = System.getProperty("os.arch");
		setOSArch(arch);
		// For example, "Linux", an empty distribution, "5.4" and "amd64" give "Linux 5.4 amd64";
		// an empty part adds no space.
		setOSName(osName + (disName.equals("")?"":" ") + disName + (linuxVersion.equals("")?"":" ") + linuxVersion + (arch.equals("")?"":" ") + arch);
		setSystemModel(getLinuxSystemModel());
		setCpuModel(getLinuxCpuModel());
		setRamSize(getLinuxRam());
		setTimezone(getOSTimezone());
	}

	public void getFreeBSDInfo() {
		String osName = System.getProperty("os.name");
		setOSType(osName);
		setOSDistribution("");
		String freeBsdVersion = getBsdVersion();
		setOSVersion(freeBsdVersion);
		setOSPatch("");
		String arch = System.getProperty("os.arch");
		setOSArch(arch);
		String freeBsdName;
		// On UBS the name is built from "UBS" and the UBS version instead of os.name, although the
		// FreeBSD version is still stored as osVersion.
		if (OperatingSystemFlags.IS_UBS) {
			String ubsVersion = getUbsVersion();
			freeBsdName = "UBS" + (ubsVersion.equals("")?"":" ") + ubsVersion + (arch.equals("")?"":" ") + arch;
		} else { 
			freeBsdName = osName + (freeBsdVersion.equals("")?"":" ") + freeBsdVersion + (arch.equals("")?"":" ") + arch;
		}
		
		setOSName(freeBsdName);
		setSystemModel(getBsdSystemModel());
		setCpuModel(getBsdCpuModel());
		setRamSize(getBsdRam());
		setTimezone(getOSTimezone());
	}

	public void getSunOSInfo(){
		String osName = System.getProperty("os.name");
		setOSType(osName);
		setOSDistribution("");
		String sosVersion = getSosVersion();
		setOSVersion(sosVersion);
		setOSPatch("");
		String arch = System.getProperty("os.arch");
		setOSArch(arch);
		setOSName(osName + (sosVersion.equals("")?"":" ") + sosVersion + (arch.equals("")?"":" ") + arch);
		setSystemModel(getSosSystemModel());
		setCpuModel(getSosCpuModel());
		setRamSize(getSosRam());
		setTimezone(getOSTimezone());
	}

	/**
	 * The Mac helper exists only for the versions admitted in initPlatformUtils; on other versions
	 * the version, model, CPU and RAM come back as "" or -1.
	 */
	public void getMacInfo(){
		String osName = System.getProperty("os.name");
		setOSType(osName);
		setOSDistribution("");
		String macVersion = getMacVersion();
		setOSVersion(macVersion);
		setOSPatch("");
		String arch = System.getProperty("os.arch");
		setOSArch(arch);
		setOSName(osName + (macVersion.equals("")?"":" ") + macVersion + (arch.equals("")?"":" ") + arch);
		setSystemModel(getMacSystemModel());
		setCpuModel(getMacCpuModel());
		setRamSize(getMacRam());
		setTimezone(getOSTimezone());
	}

	private static String getPatchLevel(){
		return System.getProperties().getProperty("sun.os.patch.level");
	}

	/**
	 * Every helper lookup below follows this pattern: with no helper, or when the call throws a
	 * caught exception, it returns "" or -1. This one also trims the helper's text.
	 */
	private static String getLinuxDistribution() {
		if (nixUtil == null) {
			return "";
		}

		String linuxDistribution = "";
		try {
			linuxDistribution = nixUtil.getLinuxDistribution().trim();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Linux Distribution. Reason=" + e.getMessage());
			}
		}

		return linuxDistribution;
	}
	
	private static String getLinuxVersion() {
		if (nixUtil == null) {
			return "";
		}

		String linuxVersion = "";
		try {
			linuxVersion = nixUtil.getLinuxVersion().trim();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Bsd Version. Reason=" + e.getMessage());
			}
		}

		return linuxVersion;
	}
	
	/**
	 * This catches only IOException, so any other exception from the helper reaches getInstance
	 * and produces the empty result; the text is not trimmed.
	 */
	private static String getBsdVersion() {
		if (nixUtil == null) {
			return "";
		}

		String freeBsdVersion = "";
		try {
			freeBsdVersion = nixUtil.getBsdVersion();
		} catch (IOException e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Bsd Version. Reason=" + e.getMessage());
			}
		}
	
		return freeBsdVersion;
	}
	
	private static String getUbsVersion() {
		if (nixUtil == null) {
			return "";
		}

		String ubsVersion = "";
		try {
			ubsVersion = nixUtil.getUBSVersion();
		} catch (IOException e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting UBS Version. Reason=" + e.getMessage());
			}
		}

		return ubsVersion;
	}
	
	private static String getSosVersion() {
		if (nixUtil == null) {
			return "";
		}

		String sosVersion = "";
		try {
			sosVersion = nixUtil.getSosVersion();
		} catch (IOException e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Sos Version. Reason=" + e.getMessage());
			}
		}
		return sosVersion ;
	}

	private static String getMacVersion() {
		if (macUtil == null) {
			return "";
		}
		
		String macVersion = "";
		try {
			macVersion = macUtil.getVersion();
		} catch (IOException e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Mac Version. Reason=" + e.getMessage());
			}
		}

		return macVersion;
	}
	
	/**
	 * Trims the helper's text; the other system-model lookups return the helper's string
	 * unchanged.
	 */
	public String getWindowsSystemModel(){
		if (windowsUtil == null) {
			return "";
		}

		String systemModel = "";
		try {
			systemModel = windowsUtil.getSystemModel().trim();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Windows System Model. Reason=" + e.getMessage());
			}
		}

		return systemModel;
	}
	
	public String getMacSystemModel() {
		if (macUtil == null) {
			return "";
		}

		String systemModel = "";
		try {
			systemModel = macUtil.getSystemModel();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Mac System Model. Reason=" + e.getMessage());
			}
		}

		return systemModel;
	}
	
	public String getLinuxSystemModel() {
		if (nixUtil == null) {
			return "";
		}

		String systemModel = "";
		try {
			systemModel = nixUtil.getLinuxSystemModel();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
			}
		}

		return systemModel;
	}

	public String getBsdSystemModel() {
		if (nixUtil == null) {
			return "";
		}

		String systemModel = "";
		try {
			systemModel = nixUtil.getBsdSystemModel();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
			}
		}

		return systemModel;
	}

	public String getSosSystemModel() {
		if (nixUtil == null) {
			return "";
		}

		String systemModel = "";
		try {
			systemModel = nixUtil.getSosSystemModel();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
			}
		}
		
		return systemModel;
	}
	
	/**
	 * Joins the model of each CpuInfo with commas and adds the prefix "VMware-" or "Microsoft-"
	 * when the system model contains that word, with VMware checked first. For example, models "A"
	 * and "B" with a system model containing "VMware" give "VMware-A,B". An empty list gives "" or
	 * the prefix alone.
	 */
	public String getWindowsCpuModel(){
		String winCpuModel = "";
		for (int i = 0; i < cpuInfoList.size(); i++) {
			 com.ixdaria.ani.util.CpuInfo cpuInfo = (com.ixdaria.ani.util.CpuInfo) cpuInfoList.get(i);
			 winCpuModel += (winCpuModel.equals("")?"":",") + cpuInfo.getModel();
		}
		
		if (systemModel.lastIndexOf("VMware") != -1) {					// Modification in Windows Cpu Model string if it a Virtual Machine (VMWare).
			winCpuModel = "VMware-" + winCpuModel;			
		} else if (systemModel.lastIndexOf("Microsoft") != -1) {
			winCpuModel = "Microsoft-" + winCpuModel;
		}
		
		return winCpuModel;
	}
	
	/**
	 * The prefix is added inside the try, so a helper failure returns "" with no prefix;
	 * systemModel must already be set.
	 */
	public String getLinuxCpuModel(){
		if (nixUtil == null) {
			return "";
		}

		String cpuModel = "";
		try {
			cpuModel = nixUtil.getLinuxCpuModel();
			if (systemModel.lastIndexOf("VMware") != -1) {					// Modification in Linux Cpu Model string if it a Virtual Machine (VMWare).
				cpuModel = "VMware-" + cpuModel;			
			} else if (systemModel.lastIndexOf("Microsoft") != -1) {
				cpuModel = "Microsoft-" + cpuModel;
			}
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Linux Cpu Model. Reason=" + e.getMessage());
			}
		}
		
		return cpuModel;
	}
	
	public String getBsdCpuModel(){
		if (nixUtil == null) {
			return "";
		}

		String cpuModel = "";
		try {
			cpuModel = nixUtil.getBsdCpuModel();
			if (systemModel.lastIndexOf("VMware") != -1) {					// Modification in Bsd Cpu Model string if it a Virtual Machine (VMWare).
				cpuModel = "VMware-" + cpuModel;			
			} else if (systemModel.lastIndexOf("Microsoft") != -1) {
				cpuModel = "Microsoft-" + cpuModel;
			}
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Bsd Cpu Model. Reason=" + e.getMessage());
			}
		}
		return cpuModel;
	}
	
	public String getSosCpuModel() {
		if (nixUtil == null) {
			return "";
		}

		String cpuModel = "";
		try {
			cpuModel = nixUtil.getSosCpuModel();
			if (systemModel.lastIndexOf("VMware") != -1) {					// Modification in Sos Cpu Model string if it a Virtual Machine (VMWare).
				cpuModel = "VMware-" + cpuModel;			
			} else if (systemModel.lastIndexOf("Microsoft") != -1) {
				cpuModel = "Microsoft-" + cpuModel;
			}
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Sos Cpu Model. Reason=" + e.getMessage());
			}
		}
		
		return cpuModel;
	}
	
	public String getMacCpuModel(){
		if (macUtil == null) {
			return "";
		}
		
		String cpuModel = "";
		try {
			cpuModel = macUtil.getCpuModel();
			if (systemModel.lastIndexOf("VMware") != -1) {					// Modification in Mac Cpu Model string if it a Virtual Machine (VMWare).
				cpuModel = "VMware-" + cpuModel;			
			} else if (systemModel.lastIndexOf("Microsoft") != -1) {
				cpuModel = "Microsoft-" + cpuModel;
			}
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Mac Cpu Model. Reason=" + e.getMessage());
			}
		}
		return cpuModel;
	}
	
	/**
	 * Sums the size of every module and divides by 1024 twice using integer division; for example,
	 * two modules of 4294967296 give 8589934592 / 1048576 = 8192. The failure placeholder has size
	 * 0, so the total is 0 rather than -1, and getEncryptedRamSize still encrypts it.
	 */
	private long getWindowsRam(){
		long ram = 0L;
		for (int i = 0; i < memoryInfoList.size(); i++) {
			 MemoryInfo memoryModuleInfo = (MemoryInfo) memoryInfoList.get(i);
			 ram += memoryModuleInfo.getSize();
		}
		return ram / 1024 / 1024;
	}
	
	/**
	 * Returns the helper's value unchanged, or -1 when there is no helper or the call throws.
	 */
	private static long getLinuxRam() {
		if (nixUtil == null) {
			return -1;
		}

		long ramSize = -1;
		try {
			ramSize = nixUtil.getLinuxRam();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Linux Ram Size. Reason=" + e.getMessage());
			}
		}
		
		return ramSize;
	}
	
	private static long getBsdRam(){
		if (nixUtil == null) {
			return -1;
		}

		long ramSize = -1;
		try {
			ramSize = nixUtil.getBsdRam();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Bsd Ram Size. Reason=" + e.getMessage());
			}
		}
		
		return ramSize;
	}
	
	private static long getSosRam() {
		if (nixUtil == null) {
			return -1;
		}

		long ramSize = -1;
		try {
			ramSize = nixUtil.getSosRam();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Sos Ram Size. Reason=" + e.getMessage());
			}
		}
		
		return ramSize;
	}

	private static long getMacRam() {
		if (macUtil == null) {
			return -1;
		}
		
		long ramSize = -1;
		try {
			ramSize = macUtil.getRam();
		} catch (Exception e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Mac Ram Size. Reason=" + e.getMessage());
			}
		}
		
		return ramSize;
	}
	
	/**
	 * Uses the ID of the JVM's default time zone, the same way on every OS path.
	 */
	public String getOSTimezone(){
		return TimeZone.getDefault().getID(); 
	}

	/**
	 * Requires windowsUtil to be set and passes this instance to it. On IOException, one "Unknown"
	 * placeholder CPU is added so that getWindowsCpuModel still has an entry.
	 */
	private void loadWindowsCpuInfo() {
		try {
			windowsUtil.getProcessorInfo(this);
		} catch (IOException e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Windows CPU Info. Reason=" + e.getMessage());
			}
			cpuInfoList.add(new com.ixdaria.ani.util.CpuInfo("CPU0", "Unknown", "Unknown", "Unknown", 0, "Unknown"));
		}
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes affect getWindowsCpuModel.
	 */
	public ArrayList getWinCpuInfo(){
		return cpuInfoList;
	}
	
	/**
	 * Appends the CpuInfo unless an equal one, as judged by CpuInfo.equals, is already present, so
	 * a processor reported twice is kept once.
	 */
	public void addCpuInfo(String id, String name, String vendor, String family, long mhz, String description) {
		com.ixdaria.ani.util.CpuInfo ci = new com.ixdaria.ani.util.CpuInfo(id, name, vendor, family, mhz, description);
		
		if (!cpuInfoList.contains(ci)) {
			cpuInfoList.add(ci);
		}
	}

	/**
	 * On IOException, one placeholder module of size 0 is added, which getWindowsRam sums to 0.
	 */
	private void loadWindowsMemoryInfo() {
		try {
			windowsUtil.getMemoryInfo(this);
		} catch (IOException e) {
			if (debugEnabled) {
				e.printStackTrace();
				System.out.println("Error in getting Windows Memory Info. Reason=" + e.getMessage());
			}
			memoryInfoList.add(new MemoryInfo("Slot0", 0, 0));
		}
	}

	/**
	 * Returns the live memory list itself, as getWinCpuInfo does for CPUs.
	 */
	public ArrayList getMemoryCpuInfo() {
		return memoryInfoList;
	}

	/**
	 * Appends the MemoryInfo unless an equal one is already present, so duplicate reports are
	 * dropped.
	 */
	public void addMemoryInfo(String name, int bank, long size) {
		MemoryInfo mi = new MemoryInfo(name, bank, size);
		
		if (!memoryInfoList.contains(mi)) {
			memoryInfoList.add(mi);
		}
	}
	
	/**
	 * Prints the same fields as the debug block in getInstance, whether or not debugging is
	 * enabled.
	 */
	public static void main(String[] args) {
		try {
			ComputerInfo ci = getInstance();
			
			String message = "[Debug ComputerInfo] \n";
			message += "UID = " + ci.getID() + "\n";
			message += "OS_NAME = " + ci.getOSName() + "\n";
			message += "SYSTEM_MODEL = " + ci.getSystemModel() + "\n";
			message += "CPU_MODEL = " + ci.getCpuModel() + "\n";
			message += "RAM_SIZE = " + ci.getRamSize() + "\n";
			message += "TIMEZONE = " + ci.getTimezone() + "\n";
			
			System.out.println(message);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ComputerInfo main] Error in getting ComputerInfo instance. Reason=" + e.getMessage());
		}
	}
}
