package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * <b>BackupSetJobFactory</b> creates the processor that runs a backup set job.
 */
public class BackupSetJobFactory extends AbstractJobFactory
{
    public BackupSetJobFactory()
    {
        // Passes null and true to AbstractJobFactory.
        super(null, true);
    }

    /**
     * Creates an instance of BackupFileProcessor.
     * 
     * @return a BackupFileProcessor instance.
     */
    protected final JobProcessor createProcessor(String id, String name, String plan, String schedule, GeneralEventSource src, BackupSetEvent event) throws BackupSetException, ProcessorException
    {
        // Each call makes a new BackupFileProcessor. BackupSetException and ProcessorException
        // from its constructor go straight to the caller.
        return new BackupFileProcessor(id, name, plan, schedule, src, event);
    }
}
