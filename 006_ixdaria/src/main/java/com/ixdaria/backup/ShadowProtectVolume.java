package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.obc.Counter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers for recognising image files and checking the install, plus a per-volume backup
 * location.
 */
public class ShadowProtectVolume

{
    public static final String platformVersion   = Integer.toString(3);
    private static final ObcRes obcRes           = AppContext.getObcRes();
    private Counter          helper              = new Counter();
    private int              index               = 0;
    private String           backupName;
    protected long           fileSize;
    private BackupSet        platform;

    public ShadowProtectVolume(String backupName, long fileSize, BackupSet platform) throws ShadowProtectNotInstalledException
    {
        // getEncodingName() is used as the directory that must contain sbrun.exe. The same path is
        // used for the executable in ShadowProtectCommand.
        if (!isInstalled(platform.getEncodingName()))
        {
            throw new ShadowProtectNotInstalledException(obcRes.getMessage("BS_SHADOW_PROTECT_NO_PLATFORM"));
        }
        this.backupName = backupName;
        this.fileSize = fileSize;
        this.platform = platform;
    }

    public String getBackupName()
    {
        return backupName;
    }

    public String getBackupDirectory()
    {
        // Layout: backupName / sessionId / machine id.
        return getBackupName() + File.separator + platform.getSessionId() + File.separator + MachineIdentity.getId();
    }

    public String getExtension()
    {
        return ".spf";
    }

    public String getPath()
    {
        return getBackupDirectory() + "";
    }

    public static boolean isBareMetal(String platformName)
    {
        return "ShadowProtect Bare Metal".equals(platformName);
    }

    /*
     * Returns true if and only if the platform is ShadowProtect Bare Metal, the given file is a backup file and its parent directory is named after its volume.
     */
    public static boolean isMatchingVolume(String platformName, File f)
    {
        if (isBareMetal(platformName))
        {
            if (isBackupFile(f))
            {
                // check: file is under the volume backup directory
                String volumeBackupDirName1 = f.getParentFile().getName();
                String volumeBackupDirName2 = getVolumeLetter(f);
                // Compares the result of getVolumeLetter with the parent directory name, ignoring
                // case. f must have a parent directory.
                return volumeBackupDirName1.toUpperCase().equals(volumeBackupDirName2.toUpperCase());
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Deletes the parent directory, which File.delete only manages when it is empty. It returns
     * the file's would-be path one level up but does not move the file. For example, a\b\x.spf
     * gives a\x.spf.
     */
    public static File moveUpOneLevel(File f)
    {
        String fileName = f.getName();
        File parentFile = f.getParentFile();
        File grandParentFile = parentFile.getParentFile();
        parentFile.delete();
        return new File(grandParentFile, fileName);
    }

    public static boolean isBackupFile(File f)
    {
        String fileName = f.getName();
        return fileName.startsWith("") && (fileName.endsWith(".spf") || fileName.endsWith(".spi"));
    }

    public static String getVolumeLetter(File f)
    {
        // Files rejected by isBackupFile give null.
        if (isBackupFile(f))
        {
            String fileName = f.getName();
            int i = fileName.indexOf("");
            if (i != 0)
            {
                return null;
            }
            else
            {
                return fileName.substring(i, i + 1);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns true if and only if the given path contains installation of ShadowProtect. The given path should be the installation directory.
     *
     * @return true if and only if the given path contains installation of Shadow Protect.
     */
    public static boolean isInstalled(String platformPath)
    {
        File executable = new File(platformPath, "sbrun.exe");
        return FileOps.exists(executable);
    }

    /**
     * @return true if the volume is configured in the backup set.<br>
     *         false if the volume is not configured in the backup set.
     */
    public static boolean isVolumeConfigured(File f, BackupSet backupSet)
    {
        String volumeLetter = getVolumeLetter(f);
        if (volumeLetter == null)
        {
            return false;
        }
        else
        {
            volumeLetter = volumeLetter.toUpperCase();
        }
        boolean volumeLetterInBackupSet = false;
        // An entry matches after its trailing separator and colon are removed, ignoring case. For
        // example "f:\" matches "F".
        ArrayList arrayListVolumeLetterInBackupSet = backupSet.getIncludedPaths();
        for (int i = 0; i < arrayListVolumeLetterInBackupSet.size(); i++)
        {
            String includedVolume = (String) backupSet.getIncludedPaths().get(i);
            // --- filter "\" (eg. "F:\")
            if (includedVolume.endsWith(File.separator))
                includedVolume = includedVolume.substring(0, includedVolume.length() - 1);
            // --- filter ":" (eg. "F:")
            if (includedVolume.endsWith(":"))
                includedVolume = includedVolume.substring(0, includedVolume.length() - 1);
            if (includedVolume.toUpperCase().equals(volumeLetter))
            {
                volumeLetterInBackupSet = true;
                break;
            }
        }
        return volumeLetterInBackupSet;
    }
}
