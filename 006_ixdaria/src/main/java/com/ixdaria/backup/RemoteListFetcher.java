/*
 * Fetches the remote listing for a backup set and, if the server accepts, opens it as the host's
 * vaultTask. It sends a FileStartRequest built from the connection owner and username, set id,
 * destination, upload mode and digest, then reads the reply's first line. On an exact OK reply it
 * creates a RemoteBdb under the data dir, named after the set id, opens it and marks the host
 * started. Any other reply or exception clears vaultTask and fires an interrupted-by-error event,
 * unless the set is already cancelled.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <b>The RemoteListFetcher class.</b>
 * <p>
 * This class can be used to fetch the remote listing information.
 */
class RemoteListFetcher implements Runnable
{
    private final SchedulerHost backupSet;

    RemoteListFetcher(SchedulerHost bs)
    {
        this.backupSet = bs;
    }

    public void run()
    {
        // A set already stopped through BackupSetLogListener sends no request at all.
        if (backupSet.cancelled)
        {
            return;
        }
        BufferedReader input = null;
        try
        {
            BackupSetConnection conn = backupSet.context.getConnection();
            String owner = conn.getOwner();
            String username = conn.getUsername();
            FileStartRequest fsr = new FileStartRequest(owner, username, backupSet.backupSet.getId(), backupSet.destination, backupSet.getUploadMode(),
                                                        backupSet.digestHolder.getDigest(), backupSet.context);
            InputStream stream = new ProcessHelper(fsr, backupSet.event).execute();

            // A null stream returns without any error event, leaving vaultTask as it was.
            if (stream == null)
            {
                return;
            }

            input = new BufferedReader(new InputStreamReader(stream));

            // Only the first line is compared, and it must match exactly. A different line, or
            // null at end of stream, counts as failure.
            if ("<Reply><OK/></Reply>".equals(input.readLine()))
            {
                File localOption = new File(backupSet.context.getDataDir(), backupSet.backupSet.getId());
                // Any file already at the set-id path is removed, so RemoteBdb opens it fresh.
                if (FileOps.exists(localOption))
                {
                    FileOps.delete(localOption);
                }

                backupSet.vaultTask = new RemoteBdb(backupSet.context, backupSet.backupSet, new File(backupSet.context.getDataDir(), backupSet.backupSet.getId()).getAbsolutePath(),
                                                        backupSet.event);

                backupSet.vaultTask.open();
                backupSet.started = true;
            }
            else
            {
                // The cancelled check keeps a stop that was already handled from being reported
                // again as a remote-list error.
                if (!backupSet.cancelled)
                {
                    backupSet.vaultTask = null;
                    backupSet.event.fireInterruptedByErrorEvent(backupSet.resource.getMessage("GET_REMOTE_LIST_ERROR"));
                }
            }
        }
        catch (Exception e)
        {
            if (!backupSet.cancelled)
            {
                backupSet.vaultTask = null;
                backupSet.event.fireInterruptedByErrorEvent(backupSet.resource.getMessage("GET_REMOTE_LIST_ERROR"));
            }
        }
        finally
        {
            try
            {
                // When the request failed or returned no stream, input is still null, and the
                // exception from close is absorbed by the empty catch below.
                input.close();
            }
            catch (Exception _ex)
            {
            }
        }
        return;
    }
}
