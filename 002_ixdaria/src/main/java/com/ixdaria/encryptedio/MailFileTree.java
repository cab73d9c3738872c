/*
 * Compares each scanned mail item with its stored entry in the remote backup tree and reports it
 * to the change tree as new or updated, or leaves an unchanged item's entry as it is. handleFile
 * looks up the stored entry and asks isUnchanged to decide. On an update it carries backup-job,
 * delta, size and crypto settings from the stored entry onto the scanned item, then copies the
 * item back into that entry. Each branch marks the entry processed and sets the shared changed
 * flag, and user-type entries feed the mailbox selection and quota bookkeeping in
 * MailboxBackupSet.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBdb;

import java.util.Comparator;

public class MailFileTree extends  BackupSetChangeFile
{
    protected Comparator comparator = new FileTreeComparator(this);

    public MailFileTree(BackupContext context,
                        BackupSet bSet,
                        RemoteBdb remoteBdb,
                        BackupSetEvent backupEvent,
                        boolean enableSampleMode,
                        MailboxBackupSet changeTree)
    {
        super(context, bSet, remoteBdb, backupEvent,  false, changeTree);
    }

    /**
     * Only files are compared, so directories always count as unchanged; a file has changed when
     * its modified time, ExMailFrom value or size differs from the stored one.
     */
    protected  boolean isUnchanged (BackupFile item, BackupFile selected)
    {
        if (item.isFile())
        {
            if ((!selected.getLastModified().equals(item.getLastModified())) ||
                (!item.getExMailFrom().equals(selected.getExMailFrom())) ||
                (!isSameFileSize(item, selected)))  
            {
                if (ObcLog.debugMode) ObcLog.log(new Long(selected.getLastModified()).toString(), new Long(item.getLastModified()).toString());
                return false ;
            }
        }
        return true ;
    }

    /**
     * Synchronized on this tree, so calls from concurrent callers update the change tree and the
     * changed flag one at a time.
     */
    protected synchronized void handleFile(BackupFile item) throws BfsCopyException
    {
        String fullPath =  item.getFullPath();
        FileEntry result = findExisting(item);

        if (null != result)
        {
            BackupFile selected  =  new BackupFile(result);

            if (!isUnchanged (item, selected))
            {
                // These stored settings go onto the scanned item first, so the later copyFrom
                // carries them back into the stored entry together with the new attributes.
                item.setBackupJob(selected.getBackupJob());
                item.setDeltaBlockSize(selected.getDeltaBlockSize());
                item.setNumOfDeltaMade(selected.getNumOfDeltaMade());
                item.setFullBackupFileSize(selected.getFullBackupFileSize());
                item.setCrypto(selected.getCrypto());

                item.setInBackupJob("Current");
                selected.copyFrom(item);
                this.changeTree.processUpdatedFile(selected);
                selected.markProcessed(true);
                changed = true;
            }
            else
            {
                // An unchanged user-type entry is recorded as a selected mailbox, which later
                // exempts that path from the quota check in checkMailboxQuota.
                if ( "USER_TYPE".equals(selected.getExtType()) )
                    ((MailboxBackupSet)this.changeTree).addSelectedMailbox(fullPath );
                selected.markProcessed(true);
                changed = true;
            }
        }
        else
        {
            this.changeTree.processNewFile(item);
            item.markProcessed(true);
            item.setInBackupJob("Current");
            // A new user-type directory goes through the quota check, which throws when the quota
            // is zero or below; the exception leaves this method after processNewFile has already
            // run.
            if (item.isDir() && "USER_TYPE".equals(item.getExtType()) )
                ((MailboxBackupSet) this.changeTree).checkMailboxQuota(item.getFullPath(), item );

            if (ObcLog.debugMode) ObcLog.log("BackupSetChangeFile", "Add To New Tree: File:" + item.getName());
            changed = true;
        }
    }
}
