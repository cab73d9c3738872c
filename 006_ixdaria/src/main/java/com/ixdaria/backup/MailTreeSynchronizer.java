/*
 * Reconciles each local mail item against its previous backed-up entry, adding new items to the
 * change tree or carrying stored ids over to changed ones, and tells the quota reporter about
 * mailbox entries. processNewOrChanged drives the work per item and uses isModified to choose
 * between keeping the remote entry as it is and refreshing it from the local item; every path sets
 * hasChanges.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.io.IOException;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <b>This class is to perform reconcilation on the Email files.</b>
 */
public class MailTreeSynchronizer extends BackupSetChangeFile
{
    protected Comparator comparator = new TreeNameComparator();

    public MailTreeSynchronizer(AppContext context, BackupSet backupSet, RemoteBdb remoteBdb,
                                BackupSetEvent event, boolean allowUserBreak,
                                MailboxQuotaReporter reporter) throws IOException,
        ParserConfigurationException,
        SAXException
    {
        // The superclass receives false for the user-break flag whatever allowUserBreak the caller
        // passes.
        super(context, backupSet, remoteBdb, event, false, reporter);
    }

    /**
     * Returns false only for a file whose previous entry is not IPM.Note and whose size or
     * last-modified time differs; directories, IPM.Note items and unchanged files give true. For
     * example a non-note file whose size goes from 100 to 120 gives false and logs both sizes when
     * AppLog is enabled.
     */
    protected boolean isModified(BackupFileLocal local, BackupFileLocal bfile)
    {
        if (local.isFile())
        {
            if (!bfile.getType().equals("IPM.Note"))
            {
                if (!bfile.getSize().equals(local.getSize())
                    || !local.getLastModified().equals(bfile.getLastModified()))
                {
                    if (AppLog.enabled)
                    {
                        AppLog.log(new Long(bfile.getSize()).toString(), new Long(local.getSize()).toString());
                    }
                    return false;
                }
            }
        }
        return true;
    }

    protected synchronized void processNewOrChanged(BackupFileLocal local)
    {
        String mailboxName = local.getPath();
        BackupFile previous = findPreviousVersion(local);
        if (previous != null)
        {
            BackupFileLocal remoteFile = new BackupFileLocal(previous);
            // True keeps the remote entry and only marks it present; the cast assumes changeTree
            // holds a MailboxQuotaReporter.
            if (isModified(local, remoteFile))
            {
                if ("USER_TYPE".equals(remoteFile.getType()))
                {
                    ((MailboxQuotaReporter)changeTree).addAllowedMailbox(mailboxName);
                }
                remoteFile.setExist(true);
                hasChanges = true;
                return;
            }
            // store old information to new file

            local.setExist(remoteFile.isExist());

            // Carry the stored ids, checksum and attribute into the local item before the remote
            // entry is updated from it, so the updated entry keeps those values.
            local.setFileId(remoteFile.getFileId());
            local.setEntryId(remoteFile.getEntryId());
            local.setChecksum(remoteFile.getChecksum());
            local.setAttribute(remoteFile.getAttribute());
            local.setBackupJob("Current");

            remoteFile.update(local);
            changeTree.updateEntry(remoteFile);
            remoteFile.setExist(true);
            hasChanges = true;
        }
        else
        {
            changeTree.addEntry(local);
            local.setExist(true);
            local.setBackupJob("Current");
            if (local.isDirectory())
            {
                if ("USER_TYPE".equals(local.getType()))
                {
                    ((MailboxQuotaReporter)changeTree).recordNewMailbox(local.getPath(), local);
                }
            }
            if (AppLog.enabled)
            {
                AppLog.log("BackupSetChangeFile",
                                   "Add To New Tree: File:" + local.getFullPath());
            }
            hasChanges = true;
        }
    }
}
