/*
 * Holds the options of an extra local backup copy: whether it runs, its folder, deletion of old
 * files, trimming, a verify flag, and a retention unit and count. The one-argument constructor
 * supplies the defaults, and a static block chooses the default folder for the platform. Two
 * getters filter the stored values: isLocalEnabled also needs the context's settings to allow
 * local backup, and isShowInUi is false on Mac. equals, clone and the alias getters let the object
 * be compared and copied.
 */
package com.ixdaria.obc;

import java.io.File;

public class LocalBackupSettings
{
    /**
     * Public and mutable; setPath falls back to this value when given an empty path.
     */
    public static String defaultPath = "";

    static
    {
        if (SystemEnvironment.IS_WINDOWS)
        {
            defaultPath = "C:\\LocalBackup";
        }
        else if (SystemEnvironment.IS_NETWARE)
        {
            defaultPath = "SYS:\\LocalBackup";
        }
        else
        {
            defaultPath = "/LocalBackup";
        }
    }

    private BackupContext context;

    private boolean localEnabled;

    private boolean showInUi;

    private boolean deleteOld;

    private boolean verifyAfter;

    private boolean autoTrim;
    
    private String retentionUnit;

    private int retentionCount;

    private String path;

    public LocalBackupSettings(BackupContext context)
    {
        // Defaults are: disabled, shown, default folder, verifyAfter off, deleteOld on, autoTrim
        // off, 7 DAYS; note that path comes before the three flags in the argument order.
        this(context, false, true, defaultPath, false, true, false, "DAYS", 7);
    }

    public LocalBackupSettings(BackupContext context, boolean localEnabled, boolean showInUi, String path, boolean verifyAfter, boolean deleteOld, boolean autoTrim,
                       String retentionUnit, int retentionCount)
    {
        this.context = context;
        this.localEnabled = localEnabled;
        this.showInUi = showInUi;
        this.path = path;
        this.verifyAfter = verifyAfter;
        this.deleteOld = deleteOld;
        this.autoTrim = autoTrim;
        this.retentionUnit = retentionUnit;
        this.retentionCount = retentionCount;
    }

    public final void setLocalEnabled(boolean localEnabled)
    {
        this.localEnabled = localEnabled;
    }

    /**
     * The stored flag counts only while the context's settings enable local backup, so
     * setLocalEnabled(true) alone does not make this return true.
     */
    public final boolean isLocalEnabled()
    {
        if (context.getSettings().isLocalBackupEnabled())
        {
            return localEnabled;
        }
        else
        {
            return false;
        }
    }
    
    public final void setShowInUi(boolean showInUi)
    {
        this.showInUi = showInUi;
    }

    public final boolean isShowInUi()
    {
        if (SystemEnvironment.IS_MAC)
        {
            return false;
        }
        return showInUi;
    }
    
    /**
     * An empty string resets the folder to defaultPath; null is not equal to "" and is stored as
     * given.
     */
    public final void setPath(String path)
    {
        if (!"".equals(path))
        {
            this.path = path;
        }
        else
        {
            this.path = defaultPath;
        }
    }

    public final String getPath()
    {
        return path;
    }

    /**
     * showInUi is left out, and the local-enabled flag is compared through its getter, so the
     * result also depends on each object's context settings.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof LocalBackupSettings))
        {
            return false;
        }

        LocalBackupSettings other = (LocalBackupSettings) obj;

        return (isLocalEnabled() == other.isLocalEnabled())
                && getPath().equals(other.getPath())
                && isDeleteOld() == other.isDeleteOld()
                && isAutoTrim() == other.isAutoTrim()
                && isVerifyAfter() == other.isVerifyAfter()
                && getRetentionUnit().equals(other.getRetentionUnit())
                && getRetentionCount() == other.getRetentionCount();
    }

    public final String toString()
    {
        return "Extra Local Backup";
    }

    public final void setVerifyAfter(boolean verifyAfter)
    {
    	this.verifyAfter = verifyAfter;
    }
    
    public final boolean isVerifyAfter()
    {
    	return verifyAfter;
    }
    
    public final void setDeleteOld(boolean deleteOld)
    {
        this.deleteOld = deleteOld;
    }

    public final boolean isDeleteOld()
    {
        return deleteOld;
    }

    /**
     * Rejects paths that use the separator of the other platform.
     */
    public static final boolean isValidPath(String p)
    {
        String backslash = "\\";
        String slash = "/";

        // Example on Windows, where the separator is a backslash: "D:/Backup" gives false and
        // "D:\Backup" gives true; on other systems "/mnt\x" gives false.
        if (backslash.equals(File.separator))
        {
            if (p.indexOf(slash) != -1)
            {
                return false;
            }
        }
        else
        {
            if (p.indexOf(backslash) != -1)
            {
                return false;
            }
        }

        return true;
    }

    public final void setAutoTrim(boolean autoTrim)
    {
        this.autoTrim = autoTrim;
    }

    public final boolean isAutoTrim()
    {
        return autoTrim;
    }

    public final void setRetentionUnit(String retentionUnit)
    {
        this.retentionUnit = retentionUnit;
    }

    public final String getRetentionUnit()
    {
        return retentionUnit;
    }

    public final void setRetentionCount(int retentionCount)
    {
        this.retentionCount = retentionCount;
    }

    public final int getRetentionCount()
    {
        return retentionCount;
    }

    public final Object clone()
    {
        // The copy refers to the same context object; every other field is a primitive or a
        // String.
        return new LocalBackupSettings(context, localEnabled, showInUi, path, verifyAfter, deleteOld, autoTrim, retentionUnit, retentionCount);
    }

    /**
     * isEnabled and getDestination are aliases for isLocalEnabled and getPath.
     */
    public final boolean isEnabled()
    {
        return isLocalEnabled();
    }

    public final String getDestination()
    {
        return getPath();
    }

    /**
     * The "skip offsite backup" choice of the local copy panel is kept in verifyAfter.
     */
    public final boolean isLocalCopyOnly()
    {
        return isVerifyAfter();
    }
}
