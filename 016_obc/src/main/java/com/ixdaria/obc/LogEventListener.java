/*
 * Callback contract for log events: info, warn, error and debug levels. It also covers start and
 * end pairs around refreshing files and replicating files (plain and unsync), hooks before and
 * after replication, and per-file list, delete, copy, move and update notices.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface LogEventListener extends EventListener
{
    void doInfo(LogEvent e);

    void doWarn(LogEvent e);

    void doError(LogEvent e);

    void doDebug(LogEvent e);

    void doStartRefreshFile(LogEvent e);

    void doEndRefreshFile(LogEvent e);

    void doStartReplicateFileUnsync(LogEvent e);

    void doEndReplicateFileUnsync(LogEvent e);

    void doStartReplicateFile(LogEvent e);

    void doEndReplicateFile(LogEvent e);

    void doPreReplicateFile(LogEvent e);

    void doPostReplicateFile(LogEvent e);

    void doListFile(LogEvent e);

    void doDeleteFile(LogEvent e);

    void doCopyFile(LogEvent e);

    void doMoveFile(LogEvent e);

    void doUpdateFile(LogEvent e);

}
