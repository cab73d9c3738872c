/*
 * Gathers a description of the host: an ID taken from the lowest sorted MAC address, an OS name
 * with version, the system model, the CPU model, the RAM size and the timezone. getInstance sets
 * the ID first. It then picks one platform method, which fills the remaining fields through the
 * inherited setters. Each platform method reads the system model before the CPU model because
 * every CPU getter takes the model as input. On Sun OS, prtdiag and psrinfo runs feed listeners
 * that receive this instance. An exception while filling, or an unmatched platform, gives a
 * placeholder instance with empty strings and RAM -1.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.BaseComputerInfo;
import com.ixdaria.backup.Platform;
import com.ixdaria.backup.ProcessOutputSource;
import com.ixdaria.backup.ProcessRunner;
import com.ixdaria.backup.SystemFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ComputerInfo extends BaseComputerInfo
{

    /**
     * Holds psrinfo output for this instance; getPsrinfoCpuModel launches psrinfo only while this
     * is still empty, so later calls reuse the text from the first run.
     */
    String cpuInfoOutput = "";

    /**
     * Used only by getInstance, which fills every field through setters after construction.
     */
    private ComputerInfo()
    {
    }

    public ComputerInfo(String uid, String osName, String systemModel, String cpuModel, long ramSize, String timezone)
    {
        super(uid, osName, systemModel, cpuModel, ramSize, timezone);
    }

    public static ComputerInfo getInstance()
    {
        // When disabled is set, all probing is skipped: no command or MAC lookup runs, and the
        // caller gets the same placeholder instance, with RAM -1, as on failure or on an
        // unsupported platform.
        if (disabled)
        {
            return new ComputerInfo("", "", "", "", -1, "");
        }
        else
        {
            ComputerInfo ret = new ComputerInfo();
            try
            {
                // The ID is set before the platform branch. genUniqueID catches its own errors, so
                // a failed ID lookup leaves the ID empty while the other fields are still filled.
                ret.setID(genUniqueID());

                // The flags are tested in this order and the first match wins, so a host flagged
                // as both Linux and BSD is treated as Linux.
                if (Platform.isWindows)
                {
                    // Windows
                    ret.getWindowsInfo();
                }
                else if (Platform.isLinux)
                {
                    // Linux
                    ret.getLinuxInfo();
                }
                else if (Platform.isBsd || Platform.isOtherBsd)
                {
                    // BSD
                    ret.getBSDInfo();
                }
                else if (Platform.isSunOS)
                {
                    // SUN OS
                    ret.getSunOSInfo();
                }
                else if (Platform.isMac)
                {
                    ret.getMacInfo();
                }
                else
                {
                    // Platform not supported
                    return new ComputerInfo("", "", "", "", -1, "");
                }
            }
            catch (Exception e)
            {
                if (debug)
                {
                    e.printStackTrace();
                    System.out.println("Error in getting ComputerInfo instance. Reason=" + e.getMessage());
                }
                // The partly filled ret is dropped here, so a failed run returns only the
                // placeholder and not a mix of probed and missing fields.
                return new ComputerInfo("", "", "", "", -1, "");
            }

            if (debug)
            {
                StringBuilder info = new StringBuilder();
                    info.append("[Debug ComputerInfo] \n");
                    info.append("UID = ").append(ret.getID()).append("\n");
                    info.append("OS_NAME = ").append(ret.getOSName()).append("\n");
                    info.append("SYSTEM_MODEL = ").append(ret.getSystemModel()).append("\n");
                    info.append("CPU_MODEL = ").append(ret.getCpuModel()).append("\n");
                    info.append("RAM_SIZE = ").append(ret.getRamSize()).append("\n");
                    info.append("TIMEZONE = ").append(ret.getTimezone()).append("\n");
                String inst = info.toString();
                System.out.println(inst);

            }

            return ret;
        }
    }

    public String getEncryptedID()
    {
        // An empty ID skips ValueEncryptor and stays empty rather than being encrypted.
        return "".equals(id) ? "" : ValueEncryptor.encrypt(id);
    }

    public String getEncryptedOSNameWithArch()
    {
        String osNameWithArch = getOSNameWithArch();

        // A null or whitespace-only name gives an empty result. Otherwise the trimmed text is
        // encrypted, so "  X " and "X" produce the same input to ValueEncryptor.
        return osNameWithArch == null || "".equals(osNameWithArch.trim()) ? "" : ValueEncryptor.encrypt(osNameWithArch.trim());
    }

    public String getEncryptedCpuModel()
    {
        return "".equals(cpuModel) ? "" : ValueEncryptor.encrypt(cpuModel);
    }

    public String getEncryptedRamSize()
    {
        // -1 is the RAM value used by the placeholder instance, so it maps to an empty result
        // instead of encrypting the text "-1".
        return ramSize == -1 ? "" : ValueEncryptor.encrypt(Long.toString(ramSize));
    }

    public String getEncryptedTimezone()
    {
        return "".equals(timezone) ? "" : ValueEncryptor.encrypt(timezone);
    }

    public String getEncryptedSystemModel()
    {
        return "".equals(systemModel) ? "" : ValueEncryptor.encrypt(systemModel);
    }

    /**
     * Sorting makes the choice independent of the order in which the reader reports interfaces. If
     * the reader returns no addresses, get(0) throws IndexOutOfBoundsException and the catch
     * absorbs it, so the result is empty. A platform without a reader ends the same way, through
     * the exception from createForPlatform.
     */
    public static String genUniqueID()
    {
        String uid = "";

        try
        {
            MacAddressReader macAddressReader = MacAddressReader.createForPlatform();
            ArrayList macAddresses = macAddressReader.getMacAddresses();
            // This is a natural-order sort, so the list must hold mutually comparable values; the
            // cast below assumes they are Strings.
            Collections.sort(macAddresses);

            // Once we have a list of all possible Mac addresses, sorted, we will just use the lowest on the list and 
            // use it as our genuine Mac address.
            if (macAddresses.get(0) != null)
            {
                uid = (String) macAddresses.get(0);
            }
        }
        catch (Exception e)
        {
            if (debug)
            {
                e.printStackTrace();
                System.out.println("Error in getting Mac Address. Reason=" + e.getMessage());
            }
        }

        return uid;
    }

    public void getWindowsInfo()
    {
        String baseVerStr = SystemFlags.windowsVersion;
        String serPackLevel = SystemFlags.servicePackLevel;
        // The space is added only when a service pack level exists: version V with level SP1 gives
        // "V SP1", and with no level the result is just "V".
        String osType = baseVerStr + (serPackLevel.equals("") ? "" : " ") + serPackLevel;

        setOSName(osType);

        String systemModel;
        systemModel = getWindowsSystemModel();

        setSystemModel(systemModel);

        setWinCpuInfo();
        String cpuName = getWindowsCpuModel(systemModel);

        setCpuModel(cpuName);

        setWinMemoryInfo();
        long memoryInMB = getWindowsRamSize();

        setRamSize(memoryInMB);
        
        String timezone = getOSTimezone();
        
        setTimezone(timezone);
    }

    public void getLinuxInfo()
    {
        String baseVerStr = SystemFlags.osName;
        // Uses the same naming scheme as Windows, with the distribution version in place of the
        // service pack level.
        String serPackLevel = getLinuxDistroVersion();
        String osType = baseVerStr + (serPackLevel.equals("") ? "" : " ") + serPackLevel;

        setOSName(osType);

        String systemModel;
        systemModel = getLinuxSystemModel();

        setSystemModel(systemModel);

        String cpuName = getLinuxCpuModel(systemModel);

        setCpuModel(cpuName);

        long memoryInMB = getLinuxRamSize();

        setRamSize(memoryInMB);
        
        String timezone = getOSTimezone();
        
        setTimezone(timezone);
    }

    public void getBSDInfo()
    {
        String baseVerStr = SystemFlags.osName;
        String serPackLevel = getBsdVersion();
        String osType = baseVerStr + (serPackLevel.equals("") ? "" : " ") + serPackLevel;

        // When isUbs is set, the name built above is discarded and replaced by a name built from
        // the UBS version alone.
        if (SystemFlags.isUbs)
        {
            osType = "";
            serPackLevel = getUBSVersion();

            osType += (serPackLevel.equals("") ? "" : " ") + serPackLevel;
        }

        setOSName(osType);

        String systemModel;
        systemModel = getBsdSystemModel();

        setSystemModel(systemModel);

        String cpuName = getBsdCpuModel(systemModel);

        setCpuModel(cpuName);

        long memoryInMB = getBsdRamSize();

        setRamSize(memoryInMB);
        
        String timezone = getOSTimezone();
        
        setTimezone(timezone);
    }

    public void getSunOSInfo()
    {
        String baseVerStr = SystemFlags.osName;
        String serPackLevel = getSosVersion();
        String osType = baseVerStr + (serPackLevel.equals("") ? "" : " ") + serPackLevel;

        setOSName(osType);

        // usePrtdiag selects one source pair for both the model and the CPU: either prtdiag with
        // psrinfo, or the two getSos methods. The two pairs are never mixed.
        String systemModel = SystemFlags.usePrtdiag ? getPrtdiagSystemModel() : getSosSystemModel();

        setSystemModel(systemModel);

        String cpuName = SystemFlags.usePrtdiag ? getPsrinfoCpuModel(systemModel) : getSosCpuModel(systemModel);

        setCpuModel(cpuName);

        long memoryInMB = getSosRamSize();

        setRamSize(memoryInMB);
        
        String timezone = getOSTimezone();
        
        setTimezone(timezone);
    }

    public void getMacInfo()
    {
        // get the software version
        String baseVerStr = SystemFlags.osName;
        String serPackLevel = getMacVersion();
        String osType = baseVerStr + (serPackLevel.equals("") ? "" : " ") + serPackLevel;

        setOSName(osType);

        String systemModel;
        systemModel = getMacSystemModel();

        setSystemModel(systemModel);

        String cpuName = getMacCpuModel(systemModel);

        setCpuModel(cpuName);

        long memoryInMB = getMacRamSize();

        setRamSize(memoryInMB);
        
        String timezone = getOSTimezone();
        
        setTimezone(timezone);
    }

    /**
     * Runs /usr/sbin/psrinfo with / as the working directory and streams its output to a listener
     * that receives this instance. The listener is detached in finally, so the output source keeps
     * no reference to it after the run. A failed run is only printed under debug, and the method
     * still returns addPrefix of systemModel and validateInfo of whatever cpuInfoOutput holds.
     */
    private String getPsrinfoCpuModel(String systemModel)
    {
        // run psrinfo only once; its output is collected in cpuInfoOutput
        if (cpuInfoOutput.length() == 0)
        {
            PsrinfoOutputListener psrinfoOutputListener = new PsrinfoOutputListener(this);
            ProcessOutputSource dobs = new ProcessOutputSource();
            dobs.addListener(psrinfoOutputListener);

            try
            {
                Runtime.getRuntime();

                File workDir = new File("/");

                ProcessRunner.execute(new String[] { "/usr/sbin/psrinfo", "" }, null, workDir, dobs);

            } catch (Exception e) {

                if (debug) e.printStackTrace();

            } finally {

                dobs.removeListener(psrinfoOutputListener);

            }
        }

        return addPrefix(systemModel, validateInfo(cpuInfoOutput));
    }

    private String getPrtdiagSystemModel()
    {
        // prtdiag runs only while systemModel is still empty; otherwise the stored model is
        // returned without launching the command.
        if (systemModel.length() == 0)
        {
            PrtdiagOutputListener prtdiagOutputListener = new PrtdiagOutputListener(this);
            ProcessOutputSource dobs = new ProcessOutputSource();
            dobs.addListener(prtdiagOutputListener);

            try
            {
                Runtime.getRuntime();

                File workDir = new File("/");
                ProcessRunner.execute(new String[] { "/usr/sbin/prtdiag", "" }, null, workDir, dobs);

            }
            catch (Exception e)
            {
                if (debug) e.printStackTrace();
            }
            finally
            {
                dobs.removeListener(prtdiagOutputListener);
            }
        }
        // Returns systemModel as it stands after the run. The listener was handed this instance,
        // and a failed run is only printed under debug.
        return systemModel;
    }

    /**
     * Runs the probe once and prints every field whether or not debug is set. Any exception is
     * caught, and its stack trace and message are printed.
     */
    public static void main(String [] args)
    {
        try 
        {
            ComputerInfo i = getInstance();

                StringBuilder info = new StringBuilder();
                    info.append("[Debug ComputerInfo] \n");
                    info.append("UID = ").append(i.getID()).append("\n");
                    info.append("OS_NAME = ").append(i.getOSName()).append("\n");
                    info.append("SYSTEM_MODEL = ").append(i.getSystemModel()).append("\n");
                    info.append("CPU_MODEL = ").append(i.getCpuModel()).append("\n");
                    info.append("RAM_SIZE = ").append(i.getRamSize()).append("\n");
                    info.append("TIMEZONE = ").append(i.getTimezone()).append("\n");
                String inst = info.toString();
                System.out.println(inst);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("[ComputerInfo main] Error in getting ComputerInfo instance. Reason=" + e.getMessage());
        }
    }
}
