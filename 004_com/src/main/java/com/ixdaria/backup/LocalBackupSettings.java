/*
 * Holds the settings for an extra local copy of a backup set: whether it is enabled and active,
 * the destination path, compression, encryption, keeping a local copy, and retention. The stored
 * enabled and active flags can be overridden by the platform: isEnabled returns false when the
 * owning config's platform doesn't support local backup, and isActive returns false when the
 * global PlatformFlags switch disables it. equals and clone work from these settings, with the
 * path defaulting per operating system.
 */
package com.ixdaria.backup;

import java.io.File;

public class LocalBackupSettings
{
    /**
     * Chosen once, when the class is loaded, from the platform flags; setPath falls back to it for
     * an empty string.
     */
    public static String defaultPath = "";

    static
    {
        if (PlatformFlags.isWindows)
            defaultPath = "C:\\LocalBackup";
        else if (PlatformFlags.isNetWare)
            defaultPath = "SYS:\\LocalBackup";
        else
            defaultPath = "/LocalBackup";
    }

    private ObcConfig   owner;

    private boolean enabled;
    private boolean active;
    private String  path;

    private boolean compressed;
    private boolean encrypted;
    private boolean keepLocalCopy;
    private String  retentionUnit;
    private int     retentionCount;
    
    /**
     *  Constructs LocalBackupSettings object initializing the class variables with default settings
     */
    public LocalBackupSettings(ObcConfig config)
    {
        // Defaults: disabled, active, default path, uncompressed, encrypted, no local copy, and
        // retention of 7 DAYS.
        this(config, false, true, defaultPath, false, true, false, "DAYS", 7);
    }

    public LocalBackupSettings(ObcConfig config, boolean enabled, boolean active, String path,
            boolean compressed, boolean encrypted, boolean keepLocalCopy, String retentionUnit, int retentionCount)
    {
        owner           = config;
        this.enabled    = enabled;
        this.active     = active;
        this.path       = path;
        this.compressed = compressed;
        this.encrypted  = encrypted;
        this.keepLocalCopy  = keepLocalCopy;
        this.retentionUnit  = retentionUnit;
        this.retentionCount = retentionCount;
    }

    /**
     *  Sets the local backup enable flag
     */
    public final void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    /**
     * Checks if the Local Backup option is enabled.
     */
    public final boolean isEnabled()
    {
        // The stored flag is left unchanged; it is only hidden while the platform lacks support,
        // so the same object reports differently on different platforms.
        if (owner.getPlatform().supportsLocalBackup())
            return enabled;
        else
            return false;
    }

    /**
     *  Sets the local backup activation flag.
     */
    public final void setActive(boolean flag)
    {
        active = flag;
    }

    /**
     * Checks if the Local Backup associated with its backup set activation.
     */
    public final boolean isActive()
    {
        // The global disable flag takes precedence over the stored value.
        if (PlatformFlags.isLocalBackupDisabled)
            return false;
        else
            return active;
    }

    /**
     *  Sets the local backup destination
     */
    public final void setPath(String p)
    {
        // Only the empty string resets the path to defaultPath; any other value, including null,
        // is stored as given.
        if (!"".equals(p))
            path = p;
        else
            path = defaultPath;
    }

    /**
     *  Gets the local backup destination
     */
    public final String getPath()
    {
        return path;
    }

    public final boolean equals(Object obj)
    {
        // Compares the platform-gated enabled value and the other settings, but not the active
        // flag or the owner config.
        if (obj != null && obj instanceof LocalBackupSettings)
        {
            LocalBackupSettings other = (LocalBackupSettings)obj;
            return isEnabled() == other.isEnabled() &&
                   getPath().equals(other.getPath()) &&
                   isEncrypted() == other.isEncrypted() &&
                   isKeepLocalCopy() == other.isKeepLocalCopy() &&
                   isCompressed() == other.isCompressed() &&
                   getRetentionUnit().equals(other.getRetentionUnit()) &&
                   getRetentionCount() == other.getRetentionCount();
        }
        else
        {
            return false;
        }
    }

    public final String toString()
    {
        return "Extra Local Backup";
    }

    public final void setCompressed(boolean flag)
    {
        compressed = flag;
    }

    public final boolean isCompressed()
    {
        return compressed;
    }

    public final void setEncrypted(boolean flag)
    {
        encrypted = flag;
    }

    public final boolean isEncrypted()
    {
        return encrypted;
    }
    
    /**
     * Checks if the local backup path is valid.
     */
    public static final boolean isValidPath(String path)
    {
        // Rejects a path containing the separator of the other platform family. For example, on a
        // "/" system "C:\LocalBackup" fails and "/LocalBackup" passes. Existence and other
        // characters are not checked.
        boolean isValidPath = true;
        
        String WIN = "\\";
        String UNIX = "/";
        
        if (WIN.equals(File.separator))
        {
            // we're on a Windows platform - path shouldn't have unix separator
            if (path.indexOf(UNIX) != -1)
                isValidPath = false;
        }
        else
        {
            // assume unix slash - path shouldn't have windows separator
            if (path.indexOf(WIN) != -1)
                isValidPath = false;
        }
        
        return isValidPath;
    }

    public final void setKeepLocalCopy(boolean keepLocalCopy)
    {
        this.keepLocalCopy = keepLocalCopy;
    }
    
    public final boolean isKeepLocalCopy()
    {
        return keepLocalCopy;
    }
    
    public final void setRetentionUnit(String retentionUnit)
    {
        this.retentionUnit = retentionUnit;
    }
    
    public final String getRetentionUnit()
    {
        return this.retentionUnit;
    }
    
    public final void setRetentionCount(int retentionCount)
    {
        this.retentionCount = retentionCount;
    }
    
    public final int getRetentionCount()
    {
        return this.retentionCount;
    }

    /**
     * A 004 backup set has no full-backup choice of its own.
     */
    public final boolean isFullBackup()
    {
        return false;
    }

    /**
     * Copies the raw fields, not the gated getters, so the copy keeps the stored enabled and
     * active values and the same owner config.
     */
    public final Object clone()
    {
        return new LocalBackupSettings(owner, enabled, active, path, 
                compressed, encrypted, keepLocalCopy, retentionUnit, retentionCount);
    }
}
