package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.FileDeleter;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;

/**
 * Construction fails with SystemStateNotAvailable unless a platform flag allows it and
 * ntbackup.exe can be located.
 */
public class SystemStateChecker
{
    /**
     * Checks that the platform is supported and that the SystemState
     * module is available.
     *
     * @throws SystemStateExpt.SystemStateNotAvailable if the platform is not supported
     *            or <code>ntbackup.exe</code> cannot be found.
     */
    public SystemStateChecker(AppContext appContext)
        throws SystemStateExpt.SystemStateNotAvailable
    {
        // A null context leaves windowsUtil null. ntBackupAvailable then returns false and the
        // constructor throws.
        windowsUtil = appContext != null ? appContext.getWindowsUtil() : null;
        if (!isPlatformSupported())
        {
            throw new SystemStateExpt.SystemStateNotAvailable();
        }
        if (!ntBackupAvailable())
        {
            throw new SystemStateExpt.SystemStateNotAvailable(
                    messages.getMessage("BS_SYSTEMSTATE_MODULE_NOT_FOUND"));
        }
    }

    /**
     * @param systemStatePath a path to the SystemState backup file.
     * @param logicalBackupSetId the value used to build the seed suffix.
     * @throws SystemStateExpt.SystemStateNotAvailable if the SystemState module is not
     *            available.
     */
    public SystemStateChecker(AppContext appContext, String systemStatePath, long logicalBackupSetId)
        throws SystemStateExpt.SystemStateNotAvailable
    {
        this(appContext);
        this.systemStatePath = systemStatePath;
        this.seed = logicalBackupSetId;
    }

    public void deleteSystemStateFile(long seed)
    {
        // A null or empty path makes this a no-op.
        if (systemStatePath == null || "".equals(systemStatePath))
        {
            return;
        }

        File file = new File(systemStatePath);
        fileDeleter.delete(file, true);
    }

    /**
     * Checks if the application is running under a supported platform.
     *
     * @return <code>true</code> if the platform is supported.
     */
    public boolean isPlatformSupported()
    {
        if (AppConfig.SYSTEM_STATE_OS_PRIMARY || AppConfig.SYSTEM_STATE_OS_SECONDARY || AppConfig.SYSTEM_STATE_OS_TERTIARY)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Checks if the SystemState module is available by searching for
     * <code>ntbackup.exe</code>.
     *
     * @return <code>true</code> if <code>ntbackup.exe</code> was found.
     */
    public boolean ntBackupAvailable()
    {
        if (windowsUtil != null)
        {
            // set ntbackup path
            boolean wasEnabled = false;
            // Redirection is off only for the search and is turned back on only if it had been
            // enabled, so the previous state is restored.
            if (windowsUtil.is64bitWindows())
            {
                // disable Windows 64bit File System Redirection.
                wasEnabled = windowsUtil.win64FsRedirection(false);
            }

            String ntBackupPath = windowsUtil.searchPathFromLibrary("ntbackup.exe");

            if (wasEnabled)
            {
                // enable Windows 64bit File System Redirection if necessary
                windowsUtil.win64FsRedirection(true);
            }

            // Only an empty result means not found.
            if ("".equals(ntBackupPath))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Uses the seed from construction, which stays 0 when the single-argument constructor was
     * used.
     */
    public String appendSeedSuffix(String s)
    {
        String seedStr = fileDeleter.getSuffix(seed);
        return new StringBuffer().append(s).append(seedStr).toString();
    }


    private static final ObcRes messages = AppContext.getObcRes();

    private FileDeleter fileDeleter = new FileDeleter();

    private int attempts = 0;

    private String systemStatePath;

    protected long seed;

    /**
     * The utility to get Windows information.
     */
    protected WindowsUtil windowsUtil = null;
}
