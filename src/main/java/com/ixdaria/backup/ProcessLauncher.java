package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import com.ixdaria.obcs.ProcessMonitor;

/**
 * Runs a backup process to its end; an interrupt of the calling thread ends the process.
 */
public class ProcessLauncher
{
    public static final void execute(String[] command, String[] env, File dir, ProcessMonitor registry)
        throws IOException, InterruptedException
    {
        com.ixdaria.obcs.ProcessLauncher.runInterruptibly(command, env, dir, registry);
    }
}
