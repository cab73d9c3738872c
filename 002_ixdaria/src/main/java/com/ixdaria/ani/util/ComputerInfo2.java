/*
 * Holds one machine's identity, OS and hardware description, and gathers those values from the
 * running system through per-platform helpers. The protected constructor picks at most one helper
 * per call from AppConfig2's OS flags and stores it in a static field, so all instances share the
 * helper most recently created. The public constructor only stores the values it is given and
 * creates no helper. Each platform getter returns a fallback ("" for text, -1 for RAM) when its
 * helper is null, and prints caught failures only when the debug property is set. On Windows,
 * setWinCpuInfo and setWinMemoryInfo hand this object to native code, and getWindowsCpuModel and
 * getWindowsRamSize then summarize cpuInfos and memoryInfos; the CPU-model getters also read
 * systemModel, so it has to be set first.
 */
package com.ixdaria.ani.util;

import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.encryptedio.AppConfig2;

import java.io.IOException;
import java.util.ArrayList;

public class ComputerInfo2 {
    /**
     * Read once, when the class loads. When true, caught failures print a stack trace and, in most
     * getters, also print a message on standard output.
     */
    public final static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ComputerInfo.debug"));

    /**
     * Like debugEnabled, this is fixed when the class loads. Only the text "true", in any letter
     * case, enables it; an absent property gives false.
     */
    public final static boolean skipCollection = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.ComputerInfo.skip"));

    protected String computerId;

    protected String osType;

    protected String osDistribution;

    protected String osVersion;

    protected String osPatch;

    protected String osArch;

    protected String osName;

    protected String systemModel;

    protected String cpuModel;

    /**
     * Raw list of CpuInfo entries. addCpuInfo skips entries already present, and
     * getWindowsCpuModel joins their models in list order.
     */
    protected ArrayList cpuInfos = new ArrayList();

    protected long ramSize;

    protected String timezone;

    /**
     * Static, so shared by all instances. Only the protected constructor assigns it, and it stays
     * unassigned when the native-support check fails or construction throws; the Windows getters
     * then return their fallbacks.
     */
    private static WindowsUtil windowsUtil = null;

    private static MacUtil macUtil = null;

    private static NixUtil nixUtil = null;

    /**
     * Raw list of MemoryInfo entries, filled through addMemoryInfo and summed by
     * getWindowsRamSize.
     */
    private ArrayList memoryInfos = new ArrayList();

    /**
     * Creates a new ComputerInfo2 object.
     */
    protected ComputerInfo2() {
        // Catches Throwable, errors included. A failure loading the native library or building a
        // helper therefore leaves the object constructed with no new helper, instead of failing
        // the caller.
        try {
            if (AppConfig2.isWindows) {
                // Returns before any helper is created, so the Windows getters on this object fall
                // back to "" or 0.
                if (!WindowsUtil.nativeSupported) return;

                windowsUtil = new WindowsUtil();
            } else if (AppConfig2.isMac) {
                // Sets a JVM-wide system property on every Mac construction, whether or not
                // MacUtil is then created.
                System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");

                // The version test compares strings. compareTo is lexicographic, so "10.15.7"
                // sorts below "10.2" and is accepted only by the regex, which needs "10.1"
                // followed by a digit. "10.1.5" fails both checks, while "10.4" and "11.0" pass
                // compareTo.
                if (AppConfig2.isMac && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"))) {
                    macUtil = new MacUtil();
                }
            } else if (AppConfig2.isLinux || AppConfig2.isUnix) {
                // Linux and the other Unix flags share the singleton from getInstance instead of
                // creating a new object.
                nixUtil = NixUtil.getInstance();
            }
        } catch (Throwable t) {
            if (debugEnabled) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Creates a new ComputerInfo2 object.
     */
    public ComputerInfo2(String computerId, String osName, String osType, String osDistribution, String osVersion, String osPatch, String osArch, String systemModel, String cpuModel, long ramSize,
            String timezone) {
        // Stores the values as given, without null checks. cpuInfos and memoryInfos start empty
        // and no helper is created, though static helpers made by earlier instances remain in use
        // by the getters.
        this.computerId = computerId;
        this.osName = osName;
        this.osType = osType;
        this.osPatch = osPatch;
        this.osDistribution = osDistribution;
        this.osVersion = osVersion;
        this.osArch = osArch;
        this.systemModel = systemModel;
        this.cpuModel = cpuModel;
        this.ramSize = ramSize;
        this.timezone = timezone;
    }

    public void setID(String id) {
        computerId = id;
    }

    public String getID() {
        return computerId;
    }

    public void setOSType(String type) {
        osType = type;
    }

    public String getOSType() {
        return osType;
    }

    public void setOSDistribution(String distribution) {
        osDistribution = distribution;
    }

    public String getOSDistribution() {
        return osDistribution;
    }

    public void setOSVersion(String version) {
        osVersion = version;
    }

    public String getOSVersion() {
        return osVersion;
    }

    public void setOSPatch(String patch) {
        osPatch = patch;
    }

    public String getOSPatch() {
        return osPatch;
    }

    public void setOSArch(String arch) {
        osArch = arch;
    }

    public String getOSArch() {
        return osArch;
    }

    public void setOSName(String osname) {
        osName = osname;
    }

    public String getOSName() {
        return osName;
    }

    /**
     * The CPU-model getters search this value with lastIndexOf, so set it before calling them.
     */
    public void setSystemModel(String model) {
        systemModel = model;
    }

    public String getSystemModel() {
        return systemModel;
    }

    public void setCpuModel(String model) {
        cpuModel = model;
    }

    public String getCpuModel() {
        return cpuModel;
    }

    public void setRamSize(long ramSize) {
        this.ramSize = ramSize;
    }

    public long getRamSize() {
        return ramSize;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * Nope native libaray is require.
     */
    protected static String getWindowsPatch() {
        // Reads a JVM system property instead of calling native code. Properties.getProperty
        // returns null when the property is absent, so callers may get null rather than "".
        java.util.Properties p = java.lang.System.getProperties();

        return p.getProperty("sun.os.patch.level");
    }

    protected static String getLinuxDistribution() {
        // Starts as "", so both the missing-helper path and a caught exception return an empty
        // string; a successful value is trimmed.
        String osDistribution = "";

        if (nixUtil == null) {
            return osDistribution;
        }

        try {
            osDistribution = nixUtil.getLinuxDistribution().trim();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Linux Distribution. Reason=" + e.getMessage());
            }
        }

        return osDistribution;
    }

    protected static String getLinuxVersion() {
        String version = "";

        try {
            if (nixUtil == null) {
                return version;
            }
            // Trimmed like the distribution. Any Exception, including one raised by trim if the
            // helper returns null, is caught and "" is returned.
            version = nixUtil.getLinuxVersion().trim();

        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Bsd Version. Reason=" + e.getMessage());
            }
        }
        return version;
    }

    protected static String getBsdVersion() {
        String version = "";

        try {
            if (nixUtil == null) {
                return version;
            }
            // makes the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            // Unlike the Linux getters, this result is not trimmed and only IOException is caught.
            // A null from the helper is returned as is, and a runtime exception reaches the
            // caller.
            version = nixUtil.getBsdVersion();
        } catch (IOException e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Bsd Version. Reason=" + e.getMessage());
            }
        }
        return version;
    }

    protected static String getUBSVersion() {
        String version = "";

        try {
            if (nixUtil == null) {
                return version;
            }
            // makes the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            // Same handling as getBsdVersion: the result is untrimmed and only IOException is
            // handled.
            version = nixUtil.getUBSVersion();
        } catch (IOException e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting UBS Version. Reason=" + e.getMessage());
            }
        }

        return version;
    }

    protected static String getSosVersion() {
        String version = "";

        try {
            if (nixUtil == null) {
                return version;
            }
            // makes the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            version = nixUtil.getSosVersion();
        } catch (IOException e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Sos Version. Reason=" + e.getMessage());
            }
        }

        return version;
    }

    protected static String getMacVersion() {
        String version = "";

        try {
            if (macUtil == null) {
                return version;
            }
            // makes the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            // Uses macUtil, so it returns "" on every non-Mac system and on Mac versions that the
            // constructor's version test rejected.
            version = macUtil.getVersion();
        } catch (IOException e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Mac Version. Reason=" + e.getMessage());
            }
        }

        return version;
    }

    public String getWindowsSystemModel() {
        String model = "";

        try {
            if (windowsUtil == null) {
                return model;
            }
            // Of the system-model getters, only the Windows one trims its result. Any Exception,
            // including one from the native call, yields "".
            model = windowsUtil.getSystemModel().trim();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Windows System Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getMacSystemModel() {
        String model = "";

        try {
            if (macUtil == null) {
                return model;
            }
            model = macUtil.getSystemModel();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Mac System Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getLinuxSystemModel() {
        String model = "";

        try {
            if (nixUtil == null) {
                return model;
            }
            model = nixUtil.getLinuxSystemModel();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getBsdSystemModel() {
        String model = "";

        try {
            if (nixUtil == null) {
                return model;
            }
            model = nixUtil.getBsdSystemModel();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getSosSystemModel() {
        String Model = "";

        try {
            if (nixUtil == null) {
                return Model;
            }
            Model = nixUtil.getSosSystemModel();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Linux System Model. Reason=" + e.getMessage());
            }
        }

        return Model;
    }

    public String getWindowsCpuModel() {
        String model = "";

        // Joins the models in list order with commas and no spaces; an empty list gives "" before
        // the prefix step.
        for (int i = 0; i < cpuInfos.size(); i++) {
            CpuInfo cpuInfo = (CpuInfo) cpuInfos.get(i);

            model += (model.equals("") ? "" : ",") + cpuInfo.getModel();
        }

        // Worked example: models "X" and "Y" with a systemModel containing "VMware" give
        // "VMware-X,Y". "VMware" is checked first, so a systemModel containing both words gets
        // only that prefix.
        if (systemModel.lastIndexOf("VMware") != -1) {
            model = "VMware-" + model;
        } else if (systemModel.lastIndexOf("Microsoft") != -1) {
            model = "Microsoft-" + model;
        }

        return model;
    }

    public String getLinuxCpuModel() {
        String model = "";

        try {
            if (nixUtil == null) {
                return model;
            }
            model = nixUtil.getLinuxCpuModel();
            // Applies the same prefix rule as getWindowsCpuModel, but to a single string from the
            // helper. If systemModel is null, the exception is caught and the helper's model is
            // returned without a prefix.
            if (systemModel.lastIndexOf("VMware") != -1) {
                model = "VMware-" + model;
            } else if (systemModel.lastIndexOf("Microsoft") != -1) {
                model = "Microsoft-" + model;
            }
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Linux Cpu Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getBsdCpuModel() {
        String model = "";

        try {
            if (nixUtil == null) {
                return model;
            }
            model = nixUtil.getBsdCpuModel();
            if (systemModel.lastIndexOf("VMware") != -1) {
                model = "VMware-" + model;
            } else if (systemModel.lastIndexOf("Microsoft") != -1) {
                model = "Microsoft-" + model;
            }
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Bsd Cpu Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getSosCpuModel() {
        String model = "";

        try {
            if (nixUtil == null) {
                return model;
            }
            model = nixUtil.getSosCpuModel();
            if (systemModel.lastIndexOf("VMware") != -1) {
                model = "VMware-" + model;
            } else if (systemModel.lastIndexOf("Microsoft") != -1) {
                model = "Microsoft-" + model;
            }
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Sos Cpu Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    public String getMacCpuModel() {
        String model = "";

        try {
            if (macUtil == null) {
                return model;
            }
            // Same prefixing and fallback as getLinuxCpuModel, but through macUtil, so non-Mac
            // systems get "".
            model = macUtil.getCpuModel();
            if (systemModel.lastIndexOf("VMware") != -1) {
                model = "VMware-" + model;
            } else if (systemModel.lastIndexOf("Microsoft") != -1) {
                model = "Microsoft-" + model;
            }
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Mac Cpu Model. Reason=" + e.getMessage());
            }
        }

        return model;
    }

    protected long getWindowsRamSize() {
        long ram = 0;

        // Sums the slot sizes, then divides by 1024 twice using integer division. For example, a
        // total of 8589934592 gives 8192. Any total under 1048576, including the 0 of an empty
        // list or of the Slot0 placeholder, gives 0.
        for (int i = 0; i < memoryInfos.size(); i++) {
            MemoryInfo memoryInfo = (MemoryInfo) memoryInfos.get(i);
            ram += memoryInfo.getSize();
        }

        ram = ram / 1024 / 1024;

        return ram;
    }

    protected static long getLinuxRamSize() {
        // -1 marks "unknown" for the non-Windows RAM getters, returned when the helper is missing
        // or throws. The helper's value is passed through unconverted, unlike getWindowsRamSize,
        // which divides its sum.
        long ramSize = -1;

        try {
            if (nixUtil == null) {
                return ramSize;
            }
            ramSize = nixUtil.getLinuxRam();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Linux Ram Size. Reason=" + e.getMessage());
            }
        }

        return ramSize;
    }

    protected static long getBsdRamSize() {
        long ramSize = -1;

        try {
            if (nixUtil == null) {
                return ramSize;
            }
            ramSize = nixUtil.getBsdRam();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Bsd Ram Size. Reason=" + e.getMessage());
            }
        }

        return ramSize;
    }

    protected static long getSosRamSize() {
        long ramSize = -1;

        try {
            if (nixUtil == null) {
                return ramSize;
            }
            ramSize = nixUtil.getSosRam();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Sos Ram Size. Reason=" + e.getMessage());
            }
        }

        return ramSize;
    }

    protected static long getMacRamSize() {
        long ramSize = -1;

        try {
            if (macUtil == null) {
                return ramSize;
            }
            ramSize = macUtil.getRam();
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Mac Ram Size. Reason=" + e.getMessage());
            }
        }

        return ramSize;
    }

    public String getOSTimezone() {
        // Reports the JVM's default time-zone ID, such as "Asia/Tokyo", independent of the
        // timezone field set through setTimezone.
        return java.util.TimeZone.getDefault().getID();
    }

    protected void setWinCpuInfo() {
        try {
            // the native call may raise an IOException through JNI
            if (false) {
                throw (IOException) null;
            }
            // Requires windowsUtil to be set. The native call receives this object, and only an
            // IOException leads to the placeholder below, so other throwables propagate.
            windowsUtil.getProcessorInfo(this);
        } catch (IOException e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Windows CPU Info. Reason=" + e.getMessage());
            }
            // The placeholder has "Unknown" fields and frequency 0 and is added without the
            // duplicate check, so getWindowsCpuModel then yields "Unknown", prefixed according to
            // systemModel.
            cpuInfos.add(new CpuInfo("CPU0", "Unknown", "Unknown", "Unknown", 0L, "Unknown"));
        }
    }

    public ArrayList getWinCpuInfo() {
        // Returns the live list, not a copy, so changes made by the caller change this object's
        // CPU data.
        return cpuInfos;
    }

    public void addCpuInfo(String name, String vendor, String model, String family, long frequency, String stepping) {
        CpuInfo cpuInfo = new CpuInfo(name, vendor, model, family, frequency, stepping);
        // Duplicate detection uses ArrayList.contains, that is, CpuInfo.equals, and each check
        // scans the whole list.
        if (!cpuInfos.contains(cpuInfo)) {
            cpuInfos.add(cpuInfo);
        }
    }

    protected void setWinMemoryInfo() {
        try {
            // the native call may raise an IOException through JNI
            if (false) {
                throw (IOException) null;
            }
            windowsUtil.getMemoryInfo(this);
        } catch (IOException e) {
            if (debugEnabled) {
                e.printStackTrace();
                System.out.println("Error in getting Windows Memory Info. Reason=" + e.getMessage());
            }
            // The placeholder has size 0, so getWindowsRamSize then returns 0.
            memoryInfos.add(new MemoryInfo("Slot0", 0, 0L));
        }
    }

    public ArrayList getMemoryCpuInfo() {
        // Returns the live memory list, as getWinCpuInfo does for CPUs.
        return memoryInfos;
    }

    public void addMemoryInfo(String slotName, int type, long size) {
        MemoryInfo memoryInfo = new MemoryInfo(slotName, type, size);
        // Uses the same contains-based duplicate check, here through MemoryInfo.equals.
        if (!memoryInfos.contains(memoryInfo)) {
            memoryInfos.add(memoryInfo);
        }
    }
}
