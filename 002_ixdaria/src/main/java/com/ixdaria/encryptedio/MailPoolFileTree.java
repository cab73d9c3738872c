/*
 * Applies the same changed-or-new decision as MailFileTree, for a tree built with a
 * LocalBdbRebuildTask and a MailboxBackup change tree. isTrackChanges is passed on to the base,
 * and false is passed for the base's other flag. On a change, handleFile carries the stored backup
 * job, delta, size and crypto settings into the update. An unchanged user-type entry goes to
 * markSkipped and a new user-type directory goes to collectMailbox, and each branch marks the
 * entry processed and sets changed.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.LocalBdbRebuildTask;

public class MailPoolFileTree extends BackupSetChangeFileLocal
{
    public MailPoolFileTree(BackupContext context,
                            BackupSet bSet,
                            LocalBdbRebuildTask rebuildTask,
                            BackupSetEvent backupEvent,
                            boolean isTrackChanges,
                            MailboxBackup changeTree)
    {
        super(context, bSet, rebuildTask,backupEvent, isTrackChanges, false, changeTree);
    }

    /**
     * Directories never count as changed; a file has changed when its modified time, ExMailFrom
     * value or size differs from the stored entry.
     */
    protected  boolean isUnchanged (BackupFile item, BackupFile selected) 
    {
        if (item.isFile())
        {
            if ((!selected.getLastModified().equals(item.getLastModified())) ||
                (!item.getExMailFrom().equals(selected.getExMailFrom())) ||
                (!isSameFileSize(item, selected)))  
            {
                // In debug mode only, logs the stored modified time, then the scanned one.
                if (ObcLog.debugMode) ObcLog.log(new Long(selected.getLastModified()).toString(), new Long(item.getLastModified()).toString());
                return false ;
            }
        }
        return true ;
    }


    /**
     * Synchronized on this tree, so the change-tree calls and the changed flag from concurrent
     * callers do not interleave.
     */
    protected synchronized void  handleFile (BackupFile item) throws BfsCopyException 
    {
         String fullPath =  item.getFullPath();
         FileEntry result = findExisting(item);

         if (null != result)
         {
             // A new BackupFile wraps the found entry; copyFrom later writes the scanned values
             // into it before it reaches processUpdatedFile.
             BackupFile selected  =  new BackupFile(result);

             if ( !isUnchanged(item, selected) )
             {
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
                 if ( "USER_TYPE".equals(selected.getExtType()) )
                     ((MailboxBackup)this.changeTree).markSkipped(fullPath );
                 selected.markProcessed(true);
                 changed = true;
             }
         }
         else
         {
             this.changeTree.processNewFile(item);
             item.markProcessed(true);
             item.setInBackupJob("Current");
             if (item.isDir() && "USER_TYPE".equals(item.getExtType()) )
                  ((MailboxBackup) this.changeTree).collectMailbox(item.getFullPath(), item);

             if (ObcLog.debugMode) ObcLog.log("BackupSetChangeFile", "Add To New Tree: File:" + item.getName());
             changed = true;
         }
    }
}
