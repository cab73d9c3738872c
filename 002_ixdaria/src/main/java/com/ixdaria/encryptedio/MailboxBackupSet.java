/*
 * Generates the requests for a mailbox backup set and keeps the mailbox bookkeeping for each run:
 * which mailboxes exist, which were selected, which are new, and a quota. setMailboxes must run
 * first to seed the selected and existing maps. While scanning, the file trees call
 * addSelectedMailbox for unchanged mailboxes and checkMailboxQuota for new ones, and reportTotals
 * writes the summary afterwards. The request class for each change kind is loaded by name on first
 * use and cached in a static field shared by all instances.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MailboxBackupSet extends  RequestGenerator
{
    /**
     * Orders the report lists; a null on either side compares as equal instead of throwing.
     */
    protected static final Comparator sortComparator = new NullSafeStringComparator();
    /**
     * Null until setMailboxes copies it in; reportTotals removes new mailboxes from it by their
     * short directory name.
     */
    private HashMap existingMailboxes =  null ;
    /**
     * Keyed by the last name component of the mailbox directory, with the item's file name as the
     * value.
     */
    private HashMap newMailboxes    = new HashMap() ;
    private HashMap deletedMailboxes = new HashMap() ;
    /**
     * Set by setMailboxes; checkMailboxQuota refuses a new, unselected mailbox while it is zero or
     * below.
     */
    private int         quota = 0 ;
    /**
     * Keyed by full mailbox directory path and filled by setMailboxes and addSelectedMailbox; null
     * until setMailboxes runs.
     */
    private HashMap selectedMailboxes =  null ;

    private String[] logKeys =
    {
        "BS_NEW_MAIL_PROCESS",             "BS_PROCESS_NEW_MAIL_ERROR",
        "BS_NEW_DIR_PROCESS",              "BS_PROCESS_NEW_DIR_ERROR",
        "BS_UPDATE_MAIL_PROCESS",          "BS_PROCESS_UPDATE_MAIL_ERROR",
        "BS_DELETED_MAIL_PROCESS",         "BS_PROCESS_DELETED_MAIL_ERROR",
        "BS_NEW_LINK_FILE_PROCESS",        "BS_PROCESS_NEW_LINK_FILE_ERROR",
        "BS_UPDATE_LINK_FILE_PROCESS",     "BS_PROCESS_UPDATE_LINK_FILE_ERROR",
        "BS_DELETE_LINK_FILE_PROCESS",     "BS_PROCESS_DELETE_LINK_FILE_ERROR",
        "BS_COPY_EXIST_FILE_PROCESS",      "BS_PROCESS_COPY_EXIST_FILE_ERROR"
    };


    static Class newFileClass2;
    static Class updatedFileClass2;
    static Class deletedFileClass2;
    static Class copyFileClass2;
    static Class movedFileClass2;


    public MailboxBackupSet(BackupSetEvent backupEvent, BackupSet bSet,String mailboxListFrom, BackupLimiter limiter,
                            BackupDestination destination, BackupContext context, MAPIExMessageBackupManager mapiManager)
    {
        super(backupEvent, bSet, mailboxListFrom, limiter,destination, context, "F", false, mapiManager );
    }

    /**
     * Each getter loads its class on the first call and caches it in the static field; a missing
     * class comes out of loadClass as an unchecked NoClassDefFoundError.
     */
    public Class getNewFileClass () { return  (null != newFileClass2)     ? newFileClass2     : ( newFileClass2  = loadClass("com.ixdaria.obc.core.bset.rpc.NewFile$MAPIMail")) ; }
    public Class getUpdatedFileClass() { return (null != updatedFileClass2) ? updatedFileClass2 : (updatedFileClass2	= loadClass("com.ixdaria.obc.core.bset.rpc.UpdatedFile$MAPIMail")) ;}
    public Class getDeletedFileClass() { return (null != deletedFileClass2) ? deletedFileClass2 : (deletedFileClass2	= loadClass("com.ixdaria.obc.core.bset.rpc.DeletedFile$MAPIMail")) ; }
    public Class getCopyFileClass() { return (null != copyFileClass2) ? copyFileClass2 :  (copyFileClass2	= loadClass("com.ixdaria.obc.core.bset.rpc.CopyFile$MAPIMail")) ; }
    public Class getMovedFileClass() { return (null != movedFileClass2) ? movedFileClass2 : (movedFileClass2	= loadClass("com.ixdaria.obc.core.bset.rpc.MovedFile$MAPIMail")) ; }


    /**
     * Sorts the map's values, not its keys, so the report lists the stored values; an empty map
     * yields an empty list.
     */
    public static ArrayList sortedValues(HashMap map)
    {
        ArrayList sortedList = new ArrayList(map.size());
        for(Iterator itor = map.entrySet().iterator(); itor.hasNext(); )
        {
            Map.Entry entry =  (Map.Entry) itor.next();
            sortedList.add((String)entry.getValue());
        }
        Collections.sort(sortedList, sortComparator);
        return sortedList;
      }


    public void addSelectedMailbox (String mailboxDir)
    {
        // An empty directory string is ignored; any other call needs setMailboxes to have run,
        // since the map is null before that.
        if ("".equals(mailboxDir) ) return ;
        selectedMailboxes.put(mailboxDir, "") ;
    }



    public void checkMailboxQuota( String mailboxDir, FileEntry item)
    {
        try
        {
            // Worked case: mailboxDir dir/box1 with an item under that path records key box1 and
            // the item's file name as value, unless dir/box1 is already selected or the quota is
            // zero or below.
            if ("".equals(mailboxDir) ) return ;

            String mailbox = "" ;
            File file = item.getFile();
            if (null != file)  
                mailbox = file.getName();
            // Items whose path lies outside mailboxDir pass without any check.
            if  (item.getFullPath().startsWith(mailboxDir) )
            {
                // An already selected mailbox is exempt from the quota, so it never throws here.
                if ( selectedMailboxes.containsKey(mailboxDir) )
                {
                    return ;
                }
                if (quota <= 0)
                {
                    // The message carries the directory, localized through the resources.
                    throw  new  Exception(resources.getMessage("BS_PROCESS_MAILBOX_QUOTA_EXCEEDED", mailboxDir));
                }
                newMailboxes.put(new File(mailboxDir).getName(), mailbox);
            }
        }
        catch (Throwable t)
        {
            // checked exceptions are passed on without being declared
            throw sneakyThrow(t);
        }
    }


    /**
     * Copies both maps, so the removals in reportTotals do not reach the caller's maps.
     */
    public void  setMailboxes (HashMap mailboxDirList, HashMap allMailboxDirList, int quotaCount)
    {
        selectedMailboxes   = new HashMap(mailboxDirList);
        existingMailboxes    = new HashMap(allMailboxDirList);
        ObcLog.log("RequestGenerator", "Quota " + quotaCount + " allmailbox size " + allMailboxDirList.size());
        quota = quotaCount ;
    }

    public void  reportTotals()
    {
        // A stopped run writes no summary.
        if (this.stopped) return ;


        String line =  resources.getMessage("BS_NO_OF_MAILBOX_REMAIN", new Integer(this.quota));
        // one log event is reused for all the lines below
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = line;
        logEvent.detail = "";
        logEvent.type = -1;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;

        // New mailboxes are removed from the existing map by short name first, so the existing
        // count leaves them out: existing {a, b, c} with new {b} reports 2.
        for (Iterator itor = newMailboxes.entrySet().iterator(); itor.hasNext(); )
        {
            Map.Entry entry =  (Map.Entry) itor.next();
            String mailshortfilename = (String)entry.getKey();
            this.existingMailboxes.remove(mailshortfilename);
        }

        line = resources.getMessage("BS_EXIST_MAILBOX");

        line = line + " = " + this.existingMailboxes.size();
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;

        // Each sorted name goes to both the backup log and the info log, like the totals.
        ArrayList sortedList =   sortedValues(this.existingMailboxes);
        for (int i = 0; i <  sortedList.size(); i ++)
        {
            line = (String) sortedList.get(i) ;
            logEvent.message = line;
            backupEvent.fireLogBackupEvent(logEvent);
            backupEvent.fireLogInfoEvent(line) ;
        }

        line = resources.getMessage("MAIL_NEW_MAILBOX", new Integer(this.newMailboxes.size()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;

        sortedList = sortedValues(newMailboxes);
        for (int i = 0; i <  sortedList.size(); i ++)
        {
            line = (String) sortedList.get(i) ;
            logEvent.message = line;
            backupEvent.fireLogBackupEvent(logEvent);
            backupEvent.fireLogInfoEvent(line) ;
        }

        line = resources.getMessage("MAIL_DELETE_MAILBOX", new Integer(this.deletedMailboxes.size()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;

        sortedList =   sortedValues(deletedMailboxes);
        for (int i = 0; i <  sortedList.size(); i ++)
        {
            line = (String) sortedList.get(i) ;
            logEvent.message = line;
            logEvent.detail = "";
            logEvent.type = -1;
            backupEvent.fireLogBackupEvent(logEvent);
            backupEvent.fireLogInfoEvent(line) ;
        }


        // The directory and mail totals come from the statistics that the base class keeps during
        // the run.
        line = resources.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(this.statistics.getNewDirCount()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;

        line = resources.getMessage("MAIL_NEW_MAIL", new Integer(this.statistics.getNewFileCount()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;


        line = resources.getMessage("MAIL_UPDATE_MAIL", new Integer(this.statistics.getUpdatedFileCount()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;


        line = resources.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(this.statistics.getDeletedDirCount()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;

        line = resources.getMessage("MAIL_DELETE_MAIL", new Integer(this.statistics.getDeletedFileCount()));
        logEvent.message = line;
        backupEvent.fireLogBackupEvent(logEvent);
        backupEvent.fireLogInfoEvent(line) ;
    }

    /**
     * A missing class is wrapped in NoClassDefFoundError and rethrown through sneakyThrow, so the
     * getters need no throws clause.
     */
    static Class loadClass(String className)
    {
        try
        {
            try
            {
                return Class.forName(className);
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                throw (new NoClassDefFoundError()).initCause(classnotfoundexception);
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to the type variable is erased at runtime, so any Throwable is thrown without being
     * declared; the RuntimeException return type only lets callers write throw before the call,
     * and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
