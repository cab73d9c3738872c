/*
 * Generates backup requests while enforcing a mailbox quota, then reports mailbox and mail totals.
 * initMailboxState must run first, because it creates the allowed-mailbox map and existing-mailbox
 * map that the other methods read. recordNewMailbox is then called per backed-up file. It admits
 * mailboxes that are allowed, or any mailbox while the quota is above zero. Otherwise it throws.
 * logNewCounts finally writes the totals as both info and backup-log events. It subtracts this
 * run's new mailboxes from the existing set. The class also caches Class objects looked up by name
 * in static fields.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupRecord;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MailboxQuotaReporter extends FileRequestGenerator
{

    /**
     * Shared by all instances for sorting report lists; see StringComparator for its null
     * handling.
     */
    protected static final Comparator stringComparator = new StringComparator();
    
    /**
     * Null until initMailboxState; logNewCounts removes from it every key that is also in
     * newMailboxes.
     */
    private HashMap existingMailboxes = null;    
    /**
     * Keyed by the last path component of a mailbox name, with the compressed local file name as
     * value. The values are what logNewCounts prints.
     */
    private HashMap newMailboxes = new HashMap();
    /**
     * Reported by logNewCounts as the deleted-mailbox count and its sorted values.
     */
    private HashMap deletedMailboxes = new HashMap();
    /**
     * Set by initMailboxState and read by recordNewMailbox; this class never decrements it, so
     * every unlisted mailbox is admitted while it stays above zero.
     */
    private int remainingQuota = 0;
    /**
     * Only the keys matter; addAllowedMailbox stores "" as each value.
     */
    private HashMap allowedMailboxes = null;
    private String processKeys[] = {
        "BS_NEW_MAIL_PROCESS", "BS_PROCESS_NEW_MAIL_ERROR", "BS_NEW_DIR_PROCESS", "BS_PROCESS_NEW_DIR_ERROR", "BS_UPDATE_MAIL_PROCESS", "BS_PROCESS_UPDATE_MAIL_ERROR", "BS_DELETED_MAIL_PROCESS", "BS_PROCESS_DELETED_MAIL_ERROR", "BS_NEW_LINK_FILE_PROCESS", "BS_PROCESS_NEW_LINK_FILE_ERROR", 
        "BS_UPDATE_LINK_FILE_PROCESS", "BS_PROCESS_UPDATE_LINK_FILE_ERROR", "BS_DELETE_LINK_FILE_PROCESS", "BS_PROCESS_DELETE_LINK_FILE_ERROR", "BS_COPY_EXIST_FILE_PROCESS", "BS_PROCESS_COPY_EXIST_FILE_ERROR"
    };

    /**
     * Static caches shared by all instances, filled on first use by the getters below; a missing
     * class surfaces as NoClassDefFoundError from loadClass.
     */
    static Class mkClass;
    static Class ngClass;
    static Class lmClass;
    static Class kYClass;
    static Class mwClass;

    public MailboxQuotaReporter(BackupSetEvent backupsetevent, BackupSet afilebackupset, String s, BackupOptions afilebackupoptions,
                                BackupOptions2 afilebackupoptionsforbackupon, AppContext appcontext, MAPIExMessageBackupManager messageBackupManager)
    {
        super(backupsetevent, afilebackupset, s, afilebackupoptions, afilebackupoptionsforbackupon, appcontext, "F", false, messageBackupManager);
    }

    public Class getMkClass()
    {
        // The assignment inside the conditional stores the loaded class, so later calls return the
        // cached value without another lookup.
        return mkClass != null ? mkClass : (mkClass = loadClass("com.ixdaria.obc.mK"));
    }

    public Class getNgClass()
    {
        return ngClass != null ? ngClass : (ngClass = loadClass("com.ixdaria.obc.ng"));
    }

    public Class getLmClass()
    {
        return lmClass != null ? lmClass : (lmClass = loadClass("com.ixdaria.obc.lm"));
    }

    public Class getKYClass()
    {
        return kYClass != null ? kYClass : (kYClass = loadClass("com.ixdaria.obc.kY"));
    }

    public Class getMwClass()
    {
        return mwClass != null ? mwClass : (mwClass = loadClass("com.ixdaria.obc.mw"));
    }

	public static ArrayList sortedValues(HashMap hmap)
    {
        // Collects the map's values, not its keys, casting each to String; a non-String value
        // throws ClassCastException. An empty map yields an empty list.
        ArrayList arrList = new ArrayList(hmap.size());
        for(Iterator iter = hmap.entrySet().iterator(); iter.hasNext();)
            arrList.add((String)((Map.Entry)iter.next()).getValue());
        Collections.sort(arrList, stringComparator);
        return arrList;
    }

    public void addAllowedMailbox(String mailbox)
    {
        // Empty names are ignored; a non-empty name needs initMailboxState to have run, since
        // allowedMailboxes is null before that.
        if("".equals(mailbox))
        {
            return;
        } else
        {
        	allowedMailboxes.put(mailbox, "");
        	return;
        }
    }

    public void recordNewMailbox(String mailbox, BackupFile backupfile)
    {
        // Empty mailbox names are skipped before any quota logic.
        if("".equals(mailbox))
        {
            return;
        }
        // Stays "" when the backup file has no local file, so the report then lists an empty name.
        String compressedFilename = "";
        File compressedFile;
        if((compressedFile = backupfile.getLocalFile()) != null)
        {
            compressedFilename = compressedFile.getName();
        }
        // Acts only when the file's mailbox name starts with the given mailbox, so "Sales" also
        // matches "SalesTeam". Non-matching files return silently.
        if(backupfile.getMailboxName().startsWith(mailbox))
    {
        // Allowed mailboxes bypass the quota entirely and are not added to newMailboxes.
        if(allowedMailboxes.containsKey(mailbox))
        {
            return;
        } else
        {
        	// With remainingQuota at 5, an unlisted mailbox is recorded; at 0 or below, a checked
        	// Exception with the quota-exceeded message is thrown undeclared through rethrow.
        	if(remainingQuota > 0)
            {
        		// Two mailboxes with the same last path component share one key, and the later
        		// file name replaces the earlier.
        		newMailboxes.put((new File(mailbox)).getName(), compressedFilename);
        		return;
            } else
        	throw rethrow(new Exception(messages.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", mailbox)));
        }
    }
    }

    public void initMailboxState(HashMap allowedMailbox, HashMap existMailbox, int i)
    {
        // Copies both maps, so later changes to the caller's maps do not affect quota checks or
        // the report.
        allowedMailboxes = new HashMap(allowedMailbox);
        existingMailboxes = new HashMap(existMailbox);
        
        AppLog.debug("RequestGenerator", (new StringBuffer()).append("Quota ").append(i).append(" allmailbox size ").append(existMailbox.size()).toString());
    
        // Assigned after the debug log, which prints the incoming value i rather than the field.
        remainingQuota = i;
    }

    public void logNewCounts()
    {
        // A stopped run produces no report at all.
        if(stopped)
            return;
        String errMsg = messages.getMessage("BS_NO_OF_MAILBOX_REMAIN", new Integer(remainingQuota));
        backupSetEvent.fireLogInfoEvent(errMsg);
        LogBackupRecord logBackupRec;
        (logBackupRec = new LogBackupRecord()).message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        String key;
        // Removes each new mailbox's key from existingMailboxes. The removal sits in the loop
        // update, after key is assigned, so the existing count excludes mailboxes first seen this
        // run. The map is changed in place.
        for(Iterator iter = newMailboxes.entrySet().iterator(); iter.hasNext(); existingMailboxes.remove(key))
            key = (String)((Map.Entry)iter.next()).getKey();

        errMsg = messages.getMessage("BS_EXIST_MAILBOX");
        backupSetEvent.fireLogInfoEvent((new StringBuffer()).append(errMsg).append(" = ").append(existingMailboxes.size()).toString());
        logBackupRec.message = (new StringBuffer()).append(errMsg).append(" = ").append(existingMailboxes.size()).toString();
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        // Lists the sorted values of the remaining existing mailboxes, one event pair per name.
        ArrayList tmpList = sortedValues(existingMailboxes);
        for(int i = 0; i < tmpList.size(); i++)
        {
            String entryName = (String)tmpList.get(i);
            backupSetEvent.fireLogInfoEvent(entryName);
            logBackupRec.message = entryName;
            logBackupRec.detail = "";
            logBackupRec.code = -1;
            backupSetEvent.fireLogBackupEvent(logBackupRec);
        }
        errMsg = messages.getMessage("MAIL_NEW_MAILBOX", new Integer(newMailboxes.size()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        tmpList = sortedValues(newMailboxes);
        for(int i = 0; i < tmpList.size(); i++)
        {
            String entryName = (String)tmpList.get(i);
            backupSetEvent.fireLogInfoEvent(entryName);
            logBackupRec.message = entryName;
            logBackupRec.detail = "";
            logBackupRec.code = -1;
            backupSetEvent.fireLogBackupEvent(logBackupRec);
        }

        errMsg = messages.getMessage("MAIL_DELETE_MAILBOX", new Integer(deletedMailboxes.size()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        tmpList = sortedValues(deletedMailboxes);
        for(int i = 0; i < tmpList.size(); i++)
        {
            String entryName = (String)tmpList.get(i);
            backupSetEvent.fireLogInfoEvent(entryName);
            logBackupRec.message = entryName;
            logBackupRec.detail = "";
            logBackupRec.code = -1;
            backupSetEvent.fireLogBackupEvent(logBackupRec);
        }

        // Directory and mail totals come from the inherited requestSetManager rather than from
        // this class's maps.
        errMsg = messages.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(requestSetManager.getNewDirectoryCount()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        errMsg = messages.getMessage("MAIL_NEW_MAIL", new Integer(requestSetManager.getNewMailCount()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        errMsg = messages.getMessage("MAIL_UPDATE_MAIL", new Integer(requestSetManager.getUpdatedMailCount()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        errMsg = messages.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(requestSetManager.getDeletedDirectoryCount()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
        errMsg = messages.getMessage("MAIL_DELETE_MAIL", new Integer(requestSetManager.getDeletedMailCount()));
        backupSetEvent.fireLogInfoEvent(errMsg);
        logBackupRec.message = errMsg;
        logBackupRec.detail = "";
        logBackupRec.code = -1;
        backupSetEvent.fireLogBackupEvent(logBackupRec);
    }

    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // Converting to an Error keeps the getters free of checked exceptions, while the cause
            // preserves the original failure.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, so the cast is erased and the
        // original checked exception propagates unchanged. The method never returns normally; its
        // return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
