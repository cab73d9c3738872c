/*
 * Tracks which mailboxes a backup run records and logs a summary at the end, on top of the
 * inherited BackupToLocalTask machinery. init must run first, because it creates the excluded and
 * existing maps the other methods use. collectMailbox then records each mailbox seen, markSkipped
 * adds exclusions, and reportTotals compares the recorded mailboxes with the existing ones and
 * logs counts and names. Every report line goes out twice, as a log backup event and as an info
 * event, and is prefixed as a local copy when localCopy is set.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupToLocalTask;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;

import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MailboxBackup extends BackupToLocalTask
{

    /**
     * Orders report lines by plain string comparison.
     */
    protected Comparator comp = new MailboxNameComparator(this);
    /**
     * Copy of the mailboxes known before the run, filled by init. reportTotals removes every key
     * that is also in newMailboxes.
     */
    private HashMap existCount = null;
    /**
     * Keyed by mailbox name, which is the last segment of fullPath, with the entry's file name as
     * value.
     */
    private HashMap newMailboxes = new HashMap();
    /**
     * Read only by reportTotals, which logs its size and its sorted values.
     */
    private HashMap deletedMailboxes = new HashMap();
    /**
     * Mailbox quota handed to init. collectMailbox throws once it is negative, and reportTotals
     * logs it.
     */
    private int quotaRemaining = 0;
    /**
     * Full paths to leave out, keyed by path; null until init runs.
     */
    private HashMap excludedMailboxes = null;
    

    public MailboxBackup(VirtualMachineFile vmf, BackupContext context, BackupSet set, String mode,
        BackupSetEvent setEvent, String tempDirPath, boolean bCollectSize, MAPIExMessageBackupManager mapiManager)
    {
        super(vmf, context, set, mode, setEvent, tempDirPath, bCollectSize, mapiManager, null);
    }

    /**
     * Delegates to the full constructor with a null MAPI manager.
     */
    public MailboxBackup(VirtualMachineFile vmf, BackupContext context, BackupSet set, String mode,
        BackupSetEvent setEvent, String tempDirPath, boolean bCollectSize)
    {
        this(vmf, context, set, mode, setEvent, tempDirPath, bCollectSize, null);
    }

    /**
     * Returns the map's values, not its keys, sorted with comp. Every value must be a String, or
     * the cast throws ClassCastException.
     */
    public ArrayList sortedValues(HashMap dictionary)
    {
        ArrayList valueList = new ArrayList(dictionary.size());

        for (Iterator ii = dictionary.entrySet().iterator(); ii.hasNext();)
        {
            Map.Entry entry = (Map.Entry) ii.next();
            valueList.add((String) entry.getValue());
        }
        Collections.sort(valueList, comp);

        return valueList;
    }

    @SneakyThrows
    public void collectMailbox(String fullPath, FileEntry pFile)
    {
        String absFilePath;
        File file;
        
        if ("".equals(fullPath))
            return;

        absFilePath = "";
        file = pFile.getFile();
        if (file != null)
        {
            absFilePath = file.getName();
        }
        if (pFile.getFullPath().startsWith(fullPath))
        {
            if (!excludedMailboxes.containsKey(fullPath))
            {
                // Checked only for mailboxes that would be recorded, so excluded or unrelated
                // entries never trigger the quota error.
                if (quotaRemaining < 0)
                {
                    throw new Exception(resources.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", fullPath));
                }
                newMailboxes.put(new File(fullPath).getName(), absFilePath);
            }
        }
    }
    
    /**
     * Copies both maps, so later markSkipped or reportTotals changes never reach the caller's
     * maps.
     */
    public void init(HashMap listExcludedMailboxes, HashMap existingMailboxes, int mailboxes)
    {
        excludedMailboxes = new HashMap(listExcludedMailboxes);
        existCount = new HashMap(existingMailboxes);
        quotaRemaining = mailboxes;
    }

    /**
     * Does nothing once the task is stopped. Otherwise it logs the remaining quota, then the
     * existing, new and deleted mailbox counts, each followed by its sorted names, then the
     * directory and mail totals.
     */
    public void reportTotals()
    {
        LogBackupEvent logEvent;
        String mailboxName;
        String encodedName;
        String reportStr;
        ArrayList valueList;

        if (isStopped()) return;

        String message = resources.getMessage("BS_NO_OF_MAILBOX_REMAIN", new Integer(quotaRemaining));

        if (localCopy)
        {
            message = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), message);
        }

        // One event object is reused for every line, with its message overwritten before each
        // fire.
        logEvent = new LogBackupEvent();
        logEvent.message = message;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(message);

        // Remove new mailboxes from the existing list
        
        for (Iterator it = newMailboxes.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            mailboxName = (String) entry.getKey();
            existCount.remove(mailboxName);
        }

        // New names were removed above, so this count covers only existing mailboxes not recorded
        // in this run, and no name is listed under both headings.
        reportStr = resources.getMessage("BS_EXIST_MAILBOX");
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }

        reportStr = reportStr + " = " + existCount.size();
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        // Lists the values of the remaining existing entries, not their keys.
        valueList = sortedValues(existCount);
        for (int i = 0; i < valueList.size(); i++)
        {
            encodedName = (String) valueList.get(i);
            if (localCopy)
            {
                encodedName = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), encodedName);
            }
            logEvent.message = encodedName;
            backupEvent.fireLogBackupEvent(logEvent);
            backupEvent.fireLogInfoEvent(encodedName);
        }

        reportStr = resources.getMessage("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        valueList = sortedValues(newMailboxes);
        for (int i = 0; i < valueList.size(); i++)
        {
            encodedName = (String) valueList.get(i);
            if (localCopy)
            {
                encodedName = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), encodedName);
            }
            logEvent.message = encodedName;
            backupEvent.fireLogBackupEvent(logEvent);
            backupEvent.fireLogInfoEvent(encodedName);
        }

        reportStr = resources.getMessage("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        valueList = sortedValues(deletedMailboxes);
        for (int i = 0; i < valueList.size(); i++)
        {
            encodedName = (String) valueList.get(i);
            if (localCopy)
            {
                encodedName = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), encodedName);
            }
            logEvent.message = encodedName;
            backupEvent.fireLogBackupEvent(logEvent);
            backupEvent.fireLogInfoEvent(encodedName);
        }

        // The remaining totals come from the inherited statistics counters.
        reportStr = resources.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(statistics.getNewDirCount()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        reportStr = resources.getMessage("MAIL_NEW_MAIL", new Integer(statistics.getNewFileCount()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        reportStr = resources.getMessage("MAIL_UPDATE_MAIL", new Integer(statistics.getUpdatedFileCount()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        reportStr = resources.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(statistics.getDeletedDirCount()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);

        reportStr = resources.getMessage("MAIL_DELETE_MAIL", new Integer(statistics.getDeletedFileCount()));
        if (localCopy)
        {
            reportStr = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("BS_LOCAL_COPY"), reportStr);
        }
        logEvent.message = reportStr;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(reportStr);
    }

    /**
     * Excludes this exact fullPath from later collectMailbox calls. It requires init first, and
     * empty paths are ignored.
     */
    public void markSkipped(String fullPath)
    {
        if ("".equals(fullPath))
            return;
        excludedMailboxes.put(fullPath, "");
    }
}
