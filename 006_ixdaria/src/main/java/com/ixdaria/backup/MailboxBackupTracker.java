/*
 * Tracks which mailboxes a backup job touches and reports mailbox and item totals through the
 * backup set events. setMailboxState must run first: it supplies the included and existing mailbox
 * maps and the remaining quota that addMailboxEntry and logNewCounts read, and both fail on the
 * null maps otherwise. addMailboxEntry records new mailboxes as items arrive, markMailboxProcessed
 * stops further recording for a mailbox, and logNewCounts emits the summary at the end.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileBackupJob;
import com.ixdaria.obc.core.bset.file.FileStreamSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <b>This class keeps track of the mailboxes backup during a Backup Job</b>.
 */
public class MailboxBackupTracker extends FileBackupJob
{
    /**
     * Orders the mailbox lists logged by logNewCounts; set to a MailboxNameComparator in the
     * constructor.
     */
    protected Comparator comparator;
    /**
     * Copy of the caller's map, null until setMailboxState; logNewCounts removes from it every key
     * found in newMailboxes.
     */
    private HashMap existingMailboxes = null;
    /**
     * Last path segment of each newly seen mailbox mapped to the name of its item's parent
     * directory.
     */
    private HashMap newMailboxes = null;
    private HashMap deletedMailboxes = null;
    /**
     * Set by setMailboxState and only compared against zero here; a negative value makes
     * addMailboxEntry throw.
     */
    private int remainingMailboxes = 0;
    /**
     * Mailboxes already handled, null until setMailboxState; any key present makes addMailboxEntry
     * skip that mailbox.
     */
    private HashMap includedMailboxes = null;

    public MailboxBackupTracker(FileStreamSource fss, AppContext context, BackupSet backupSet,
                                String mode, BackupSetEvent event, String backupQuota, boolean isRunAsAdmin)
    {
        this(fss, context, backupSet, mode, event, backupQuota, isRunAsAdmin, null);
    }

    public MailboxBackupTracker(FileStreamSource fss, AppContext context, BackupSet backupSet, String mode,
                                BackupSetEvent event, String backupQuota, boolean isRunAsAdmin,
                                MAPIExMessageBackupManager manager)
    {
        super(fss, context, backupSet, mode, event, backupQuota, isRunAsAdmin, manager);
        comparator = new MailboxNameComparator();
        existingMailboxes = null;
        newMailboxes = new HashMap();
        deletedMailboxes = new HashMap();
    }

    /**
     * Returns the map's values, not its keys, cast to String and sorted with comparator; for
     * newMailboxes these are the parent directory names. A non-String value throws
     * ClassCastException.
     */
    public ArrayList sortedValues(HashMap hmap)
    {
        ArrayList sortedList = new ArrayList(hmap.size());
        Iterator itor = hmap.entrySet().iterator();
        while(itor.hasNext())
        {
            Map.Entry me = (Map.Entry)itor.next();
            sortedList.add((String)me.getValue());
        }
        Collections.sort(sortedList, comparator);
        return sortedList;
    }

    /**
     * Does nothing for an empty mailbox name or for an item whose path does not start with it.
     * Example: mailbox /db1/alice and an item at /db1/alice/Inbox/m1 whose parent is Inbox record
     * alice mapped to Inbox, unless /db1/alice is already in includedMailboxes.
     */
    public void addMailboxEntry(String mailbox, BackupFile file)
    {
        if ("".equals(mailbox))
        {
            return;
        }
        String mdbName = "";
        File dir = file.getParentDir();
        if (dir != null)
        {
            mdbName = dir.getName();
        }
        if (file.getPath().startsWith(mailbox))
        {
            if (includedMailboxes.containsKey(mailbox))
            {
                return;
            }
            // The quota check applies only to mailboxes not yet included, and zero still passes;
            // sneakyThrow lets the checked Exception escape a method with no throws clause.
            if (remainingMailboxes < 0)
            {
                throw sneakyThrow(new Exception(
                        resource.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", mailbox)));
            }
            newMailboxes.put(new File(mailbox).getName(), mdbName);
        }
    }

    public void setMailboxState(HashMap fullMailboxList, HashMap existingMailboxes, int remainingQuota)
    {
        // Copies the maps so later removals and puts touch only this tracker's copies, not the
        // caller's.
        this.includedMailboxes = new HashMap(fullMailboxList);
        this.existingMailboxes = new HashMap(existingMailboxes);
        this.remainingMailboxes = remainingQuota;
    }

    public void logNewCounts()
    {
        if (LOCAL_COPY)
        {
            return;
        }

        // Each message below goes out twice, as an info event and as a backup log event; when OBD
        // is set it is first wrapped by BS_GENERAL_MSG with the BS_LOCAL_COPY text.
        String backupFormatStr = null;
        String formatStr = null;
        String mailboxStr = null;
        backupFormatStr = resource.getMessage("BS_NO_OF_MAILBOX_REMAIN", new Integer(remainingMailboxes));
        if (OBD)
        {
            backupFormatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), backupFormatStr);
        }
        backupSetEvent.fireLogInfoEvent(backupFormatStr);
        // One LogEvent is reused for all messages, its fields overwritten before each fire.
        LogEvent e = new LogEvent();
        e.message = backupFormatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);
        // Mailboxes seen as new are dropped from the existing map so they are not counted twice:
        // existing a, b, c and new b, d report two existing and two new. The removal changes this
        // tracker's copy, so a second call reports the reduced map.
        Iterator itor = newMailboxes.entrySet().iterator();
        while(itor.hasNext())
        {
            Map.Entry me = (Map.Entry)itor.next();
            String name = (String)me.getKey();
            existingMailboxes.remove(name);
        }

        formatStr = resource.getMessage("BS_EXIST_MAILBOX");
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr + " = " + existingMailboxes.size());
        e.message = formatStr + " = " + existingMailboxes.size();
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);
        ArrayList list = sortedValues(existingMailboxes);
        for (int i = 0; i < list.size(); i++)
        {
            mailboxStr = (String)list.get(i);
            if (OBD)
            {
                mailboxStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), mailboxStr);
            }
            backupSetEvent.fireLogInfoEvent(mailboxStr);
            e.message = mailboxStr;
            e.source = "";
            e.code = -1;
            backupSetEvent.fireLogBackupEvent(e);
        }

        formatStr = resource.getMessage("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);
        list = sortedValues(newMailboxes);
        for (int i = 0; i < list.size(); i++)
        {
            mailboxStr = (String)list.get(i);
            if (OBD)
            {
                mailboxStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), mailboxStr);
            }
            backupSetEvent.fireLogInfoEvent(mailboxStr);
            e.message = mailboxStr;
            e.source = "";
            e.code = -1;
            backupSetEvent.fireLogBackupEvent(e);
        }

        formatStr = resource.getMessage("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);
        list = sortedValues(deletedMailboxes);
        for (int i = 0; i < list.size(); i++)
        {
            mailboxStr = (String)list.get(i);
            if (OBD)
            {
                mailboxStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), mailboxStr);
            }
            backupSetEvent.fireLogInfoEvent(mailboxStr);
            e.message = mailboxStr;
            e.source = "";
            e.code = -1;
            backupSetEvent.fireLogBackupEvent(e);
        }

        // The remaining totals come from the inherited counter: new directories, new mails,
        // updated mails, deleted directories, deleted mails, in that order.
        formatStr = resource.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(counter.getNewDirectoryCount()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);

        formatStr = resource.getMessage("MAIL_NEW_MAIL", new Integer(counter.getNewFileCount()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);

        formatStr = resource.getMessage("MAIL_UPDATE_MAIL", new Integer(counter.getUpdatedFileCount()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);

        formatStr = resource.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(counter.getDeletedDirectoryCount()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);

        formatStr = resource.getMessage("MAIL_DELETE_MAIL", new Integer(counter.getDeletedFileCount()));
        if (OBD)
        {
            formatStr = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("BS_LOCAL_COPY"), formatStr);
        }
        backupSetEvent.fireLogInfoEvent(formatStr);
        e.message = formatStr;
        e.source = "";
        e.code = -1;
        backupSetEvent.fireLogBackupEvent(e);
    }

    /**
     * Stores the name with an empty value; only the key matters to addMailboxEntry, which then
     * skips that mailbox. An empty name is ignored.
     */
    public void markMailboxProcessed(String mailboxName)
    {
        if ("".equals(mailboxName))
        {
            return;
        }
        includedMailboxes.put(mailboxName, "");
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The call site infers T as RuntimeException, so no throws clause is needed, and erasure
        // makes the cast a no-op, letting the original checked exception propagate.
        throw (T) thrown;
    }
}
