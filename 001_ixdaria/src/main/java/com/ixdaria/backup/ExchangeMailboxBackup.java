/*
 * Extends the file backup job for Exchange mailbox backups by tracking which mailboxes are new or
 * deleted and writing an end-of-run summary. The existing mailboxes come from the MailboxSelection
 * given at construction, while addNewMailbox and addDeletedMailbox fill the other two lists as
 * backup files are reported. logSummary reads those three lists plus the inherited statistics
 * counters, so its totals are complete only once the backup has stopped adding to them.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.bset.file.BackupSetStore;
import com.ixdaria.obc.core.bset.file.FileBackupJob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class ExchangeMailboxBackup extends FileBackupJob
{
    /**
     * Orders mailbox names with plain String ordering; see MailboxNameComparator.
     */
    protected Comparator comparator = new MailboxNameComparator(this);

    private ArrayList newMailboxes = new ArrayList();

    private ArrayList deletedMailboxes = new ArrayList();
    
    private ArrayList existingMailboxes = new ArrayList(); 

    public ExchangeMailboxBackup(BackupSetStore backupSetAccess, JobContext jobCtx,
            BackupSetInfo info, String backupTime, BackupSetEvent evt, String jobId, boolean isOBR,
            MAPIExMessageBackupManager backupHandler, MailboxSelection virtualHost)
    {
        super(backupSetAccess, jobCtx, info, backupTime, evt, jobId, isOBR, backupHandler, null);
        // Replaces the empty list from the field initializer with the selection's list of existing
        // mailboxes, so the summary counts exactly what the selection reports.
        existingMailboxes = virtualHost.getExistingMailboxes();
    }

    /**
     * Output the summary for mailbox backup.
     */
    public void logSummary()
    {
        // A terminated job writes no summary at all.
        if( isTermed )
            return;
        
        String msg = R.getMessage("BS_EXIST_MAILBOX");
        // For one-time backups every summary line, here and below, is wrapped with the local-copy
        // label.
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        
        // The existing count is appended after the message text, so 4 mailboxes give the text
        // followed by " = 4", unlike the later counts, which go into the message template.
        msg += " = " + existingMailboxes.size();
        // One LogEvent object is reused for every line, with only its message field reset before
        // each fire.
        com.ixdaria.afc.event.LogEvent logEntry = new com.ixdaria.afc.event.LogEvent();
        logEntry.message = msg;
        // Each line goes out twice: as a backup log event and as an info log event.
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        // Each count line is followed by one line per mailbox display name, in list order.
        Iterator iter = existingMailboxes.iterator();
        while (iter.hasNext())
        {
            ChoiceItem item = (ChoiceItem)iter.next();
            
            msg = item.getDisplayName();
            if( isOneTimeBackup )
                msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
    
            logEntry.message = msg;
            backupSetEvent.fireLogBackupEvent(logEntry);
            backupSetEvent.fireLogInfoEvent(msg);
        }
        
        msg = R.getMessage("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        iter = newMailboxes.iterator();
        while (iter.hasNext())
        {
            ChoiceItem item = (ChoiceItem)iter.next();
            
            msg = item.getDisplayName();
            if( isOneTimeBackup )
                msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
    
            logEntry.message = msg;
            backupSetEvent.fireLogBackupEvent(logEntry);
            backupSetEvent.fireLogInfoEvent(msg);
        }
        
        msg = R.getMessage("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        iter = deletedMailboxes.iterator();
        while (iter.hasNext())
        {
            ChoiceItem item = (ChoiceItem)iter.next();
            
            msg = item.getDisplayName();
            if( isOneTimeBackup )
                msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
    
            logEntry.message = msg;
            backupSetEvent.fireLogBackupEvent(logEntry);
            backupSetEvent.fireLogInfoEvent(msg);
        }

        // The remaining totals come from the inherited statistics counters, in this order: new
        // folders, new mails, updated mails, updated mail properties, deleted folders and deleted
        // mails.
        int totalNewFolders = statistics.getNewDirectoryCount();
        msg = R.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(totalNewFolders));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        int totalNewMessages = statistics.getNewMailCount();
        msg = R.getMessage("MAIL_NEW_MAIL", new Integer(totalNewMessages));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        int totalUpdateMessages = statistics.getUpdatedMailCount();        
        msg = R.getMessage("MAIL_UPDATE_MAIL", new Integer(totalUpdateMessages));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        int totalUpdateMessageProperties = statistics.getUpdatedMailPropertyCount();        
        msg = R.getMessage("BS_UPDATED_MAIL_PROPERTY_TOTAL", new Integer(totalUpdateMessageProperties));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        int totalDeletedFolders = statistics.getDeletedDirectoryCount();   
        msg = R.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(totalDeletedFolders));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
        
        int totalDeletedMessages = statistics.getDeletedMailCount(); 
        msg = R.getMessage("MAIL_DELETE_MAIL", new Integer(totalDeletedMessages));
        if( isOneTimeBackup )
            msg = R.getMessage("BS_GENERAL_MSG", R.getMessage("BS_LOCAL_COPY"), msg);
        logEntry.message = msg;
        backupSetEvent.fireLogBackupEvent(logEntry);
        backupSetEvent.fireLogInfoEvent(msg);
    }

    /**
     * Decodes the stored file name with NameCodec to get the mailbox name and keeps it with the
     * file's display name; logSummary prints only the display name.
     */
    public void addNewMailbox(BackupFile file)
    {
        String mailbox = new String(NameCodec.decode(file.getName()));
        newMailboxes.add(new ChoiceItem(mailbox, file.getDisplayName()));
    }

    /**
     * Works like addNewMailbox but feeds the deleted-mailbox count and list.
     */
    public void addDeletedMailbox(BackupFile file)
    {
        String mailbox = new String(NameCodec.decode(file.getName()));
        deletedMailboxes.add(new ChoiceItem(mailbox, file.getDisplayName()));
    }
}
