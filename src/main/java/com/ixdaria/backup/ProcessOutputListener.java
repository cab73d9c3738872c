package com.ixdaria.backup;

import com.ixdaria.vmbackup.ProcessMonitor;

/**
 * Passes what a process started by CommandExecutor writes, and its end, to the listeners added;
 * the ProcessMonitor under the name the backup classes use.
 */
public class ProcessOutputListener extends ProcessMonitor
{
}
