package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;

/**
 * Readies a backup set of the profile for its scheduler: the folder the set's processes and its
 * scheduler share their ipc files in (ipc/BackupSet/&lt;id&gt; of the user's home), and the
 * reading of the sets' schedules.
 */
public class BackupSetSetup
{
    private static final BackupSet.ScheduleReader scheduleReader = new BackupScheduleReader();

    public static final void prepare(String backupSetId, BackupContext context)
    {
        BackupSet.setScheduleReader(scheduleReader);
        new File(context.getSchedulerDir(), "ipc" + File.separator + "BackupSet" + File.separator + backupSetId).mkdirs();
    }
}
