package com.ixdaria.backup;

import com.ixdaria.obcs.ProcessMonitor;

/**
 * Passes what a backup process started by {@link ProcessLauncher} writes, and its end, to the
 * listeners added.
 */
public class ProcessRegistry extends ProcessMonitor
{
}
