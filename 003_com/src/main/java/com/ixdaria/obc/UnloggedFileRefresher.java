/*
 * Scans a file set while treating every file as changed, so each path is handled regardless of
 * size, time or job. The constructor feeds it the set's records, files and folders as include,
 * secondary and exclude lists. Before the scan it turns file marking off, sets the context flags
 * to -1 and saves. A BackupException there is rethrown as LocalizedException2 with the same
 * message. Debug messages mark the start and end when debugging is on.
 */
package com.ixdaria.obc;

class UnloggedFileRefresher extends FileSelectionScanner
{
    UnloggedFileRefresher(AbstractFileSet fileSet, LogEventDispatcher dispatcher)
    {
        super(fileSet, dispatcher);
        setIncludeList(fileSet.getRecords());
        setSecondaryList(fileSet.getFiles());
        setExcludeList(fileSet.getFolders());
    }

    // every file counts as changed
    protected final boolean isUnchanged(String path, long size, long timestamp,
        long jobId)
    {
        return false;
    }

    protected final void onScanStart() throws LocalizedException2
    {
        if (RpsConfig.DEBUG) {
            options.fireDebug(" Started refreshing unlogged files");
        }
        try
        {
            fileSystem.setMarkFiles(false);
            // reset all flags in the file set
            context.setFlags((short) -1);
            context.save();
        }
        catch(BackupException ex) {
            throw new LocalizedException2(ex.getMessage());
        }
    }

    protected final void onScanEnd()
    {
        if (RpsConfig.DEBUG) {
            options.fireDebug(" Finished refreshing unlogged files");
        }
    }
}
