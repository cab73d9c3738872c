package com.ixdaria.backup;

import com.ixdaria.obcs.ProcessListener;
import com.ixdaria.obcs.ProcessOutput;

/**
 * Writes what the uploading process of a database backup set prints to the set's log.
 */
class UploadListener extends ProcessListener
{
    private final DbBackupSetScheduler owner;

    UploadListener(DbBackupSetScheduler owner)
    {
        this.owner = owner;
    }

    public final void logInfo(ProcessOutput output)
    {
        owner.logOutput(owner.getUploadTarget(), output.toString(), owner.logger);
    }

    public final void logError(ProcessOutput output)
    {
        owner.logError(owner.getUploadTarget(), output.toString(), owner.logger);
    }
}
