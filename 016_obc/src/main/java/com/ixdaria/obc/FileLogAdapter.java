/*
 * Forwards info, warning and error log events from a file scan to the owning FolderFileSet's log
 * event source.
 */
package com.ixdaria.obc;

public class FileLogAdapter
extends FileScanAdapter
{
    private final FolderFileSet owner;

    public FileLogAdapter(FolderFileSet owner)
    {
        this.owner = owner;
    }

    public final void onInfo(LogEvent e)
    {
        owner.logEventSource.fireLogInfoEvent(e);
    }

    public final void onWarn(LogEvent e)
    {
        owner.logEventSource.fireLogWarnEvent(e);
    }

    public final void onError(LogEvent e)
    {
        owner.logEventSource.fireLogErrorEvent(e);
    }


    @Override
    public final void handleFileError(String filename, String log)
    {
        // File errors become BS_FILE_PERMISSION_ERROR warnings only for a selected path or one
        // under it; errors on unselected files are dropped.
        if (FolderFileSet.getSourceSelection(owner).isSelectedPath(filename) || FolderFileSet.getSourceSelection(owner).isUnderSelectedPath(filename))
            owner.logEventSource.fireLogWarnEvent(FolderFileSet.getLogEventFactory().createLogEvent("BS_FILE_PERMISSION_ERROR", filename, log));
    }

}
