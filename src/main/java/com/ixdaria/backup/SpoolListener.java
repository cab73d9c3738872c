package com.ixdaria.backup;

import com.ixdaria.obcs.ProcessListener;
import com.ixdaria.obcs.ProcessOutput;

/**
 * Writes what the spooling process of a database backup set prints to the set's log.
 */
class SpoolListener extends ProcessListener
{
    private final DbBackupSetScheduler owner;

    SpoolListener(DbBackupSetScheduler owner)
    {
        this.owner = owner;
    }

    public final void logInfo(ProcessOutput output)
    {
        owner.logOutput(owner.getSpoolTarget(), output.toString(), owner.logger);
    }

    public final void logError(ProcessOutput output)
    {
        owner.logError(owner.getSpoolTarget(), output.toString(), owner.logger);
    }
}
