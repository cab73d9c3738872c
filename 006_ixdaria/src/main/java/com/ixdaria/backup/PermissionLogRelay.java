/*
 * Relays info, warning and error events unchanged to the backup set's event object. A file
 * permission problem is reported as a BS_FILE_PERMISSION_ERROR warning only when the file is
 * specified in the set or is a specified root; other files are dropped silently.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.afc.util.UtilEventAdapter;

public class PermissionLogRelay extends UtilEventAdapter
{
    private final SchedulerHost backupSet;

    public PermissionLogRelay(SchedulerHost b)
    {
        super();
        this.backupSet = b;
    }

    public void onInfo(UtilEventObject e)
    {
        backupSet.event.fireLogInfoEvent(e);
    }

    public void onWarn(UtilEventObject e)
    {
        backupSet.event.fireLogWarnEvent(e);
    }

    public void onError(UtilEventObject e)
    {
        backupSet.event.fireLogErrorEvent(e);
    }

    public void onFileError(String filename, String permission)
    {
        if (backupSet.backupSet.hasSpecified(filename) || backupSet.backupSet.hasSpecifiedRoot(filename))
        {
            backupSet.event.fireLogWarnEvent(backupSet.resource.getMessage("BS_FILE_PERMISSION_ERROR", filename, permission));
        }
    }
}
