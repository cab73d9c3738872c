/*
 * Reconciles mail items found in the local source with their entries in the previous backup tree.
 * processNewOrChanged looks up each item's previous version. If there is none, it adds the item to
 * the change tree. If isModified reports no change, it copies the stored metadata onto the item
 * and updates the tree entry. Otherwise, for USER_TYPE entries, it records the mailbox with the
 * MailboxBackupTracker. Both branches set hasChanges. The method is synchronized, so concurrent
 * callers update the tree one at a time.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.LocalBackupBdb;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MailTreeSynchronizer2 extends BackupSetChangeFileLocal
{
    public MailTreeSynchronizer2( AppContext aAppContext, BackupSet aBackupSet, LocalBackupBdb oldTree, BackupSetEvent aBackupSetEvent, boolean aOptimalSelection, MailboxBackupTracker newDatabaseTree) throws IOException, ParserConfigurationException, SAXException
    {
        super(aAppContext, aBackupSet, oldTree, aBackupSetEvent, aOptimalSelection, false, newDatabaseTree);
    }

    /**
     * Check local file with last entry in old DB
     */
    protected boolean isModified(BackupFileLocal aSrc, BackupFileLocal aTgt)
    {
        // Returns false only when the source is a message, the previous entry's class is not
        // "IPM.Note", and its item or folder id differs. Every other case, folders included,
        // returns true. aTgt's message class must be non-null whenever aSrc is a message.
        if(aSrc.isMessage() && !aTgt.getMessageClass().equals("IPM.Note"))
        {
            //item id or folder id differ ?
            if(!aTgt.getItemId().equals(aSrc.getItemId()) || !aSrc.getFolderId().equals(aTgt.getFolderId()))
            {
                if(AppLog.enabled)
                    AppLog.debug(new Long(aTgt.getItemId()).toString(), new Long(aSrc.getItemId()).toString());

                return false;
            }
        }

        return true;
    }

    /**
     * Adds the entry to the new tree, or reconciles it with its previous version
     *
     * @param aSrcFile the backup file in local file system
     */
    protected synchronized void processNewOrChanged(BackupFileLocal aSrcFile)
    {   
        BackupFileLocal newEntry = null;
        
        String mailboxName = aSrcFile.getMailboxName();

        // A null result means the item has no entry in the old tree and takes the add branch.
        BackupFile tgtFile = findPreviousVersion(aSrcFile);

        if(tgtFile != null)
        {
            // Works on a local copy of the previous entry; the tree is updated from this copy, not
            // from tgtFile.
            newEntry = new BackupFileLocal(tgtFile);

            if(!isModified(aSrcFile, newEntry))
            {
                // Carries the stored skip flag, operation type, checksum and modified time onto
                // the source item before the copy is refreshed from it. The status set just below
                // always ends as "Current".
                aSrcFile.setSkipCheck(newEntry.isSkipCheck());
                aSrcFile.setStatus(newEntry.getStatus());
                aSrcFile.setOperationType(newEntry.getOperationType());
                aSrcFile.setChecksum(newEntry.getChecksum());
                aSrcFile.setModifiedTime(newEntry.getModifiedTime());
                aSrcFile.setStatus("Current");

                // Copies the source's fields back into the copy so the updated tree entry matches
                // what was just reconciled.
                newEntry.setFrom(aSrcFile);
                changeTree.updateEntry(newEntry);
            }
            else
            {
                // The cast throws ClassCastException unless changeTree is a MailboxBackupTracker.
                if("USER_TYPE".equals(newEntry.getMessageClass()))
                    ((MailboxBackupTracker)changeTree).recordMailbox(mailboxName);
            }

            // Sets the flag on the copy built above; in the modified branch that copy is not
            // passed to changeTree here.
            newEntry.setSkipCheck(true);
            hasChanges = true;
        }
        else
        {
            // New items go straight into the tree and are marked current and skipped for further
            // checks.
            changeTree.addEntry(aSrcFile);
            aSrcFile.setSkipCheck(true);
            aSrcFile.setStatus("Current");
            
            /*Register new mailbox entries with the tracker*/
            if(aSrcFile.isMailboxEntry() && "USER_TYPE".equals(aSrcFile.getMessageClass()))
                ((MailboxBackupTracker)changeTree).addMailboxEntry(aSrcFile.getMailboxName(), aSrcFile);

            if(AppLog.enabled)
                AppLog.debug("BackupSetChangeFile", "Add To New Tree: File:"+aSrcFile.getPath());
            hasChanges = true;
        }
    }
}
