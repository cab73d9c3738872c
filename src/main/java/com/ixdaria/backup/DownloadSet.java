package com.ixdaria.backup;

/**
 * The files a restore downloads before it restores them, when a caller hands one (the restore
 * keeps it in its context); the desktop's restore passes none.
 */
public class DownloadSet
{
}
