/*
 * Checks a Microsoft Exchange backup set as it is iterated. It confirms that each database
 * directory holds the files its backup type needs, and that full-backup transaction logs form an
 * unbroken hexadecimal sequence. Each hasNext call advances the base iterator, inspects only the
 * newest entry and records in per-directory flags what kind of file it is. checkErrors, gated by
 * shouldCheck, reads those flags for the current path, turns missing files into TemplateEvent
 * errors and clears the flags for the next directory. Log gaps are queued as they are found,
 * malformed log names are fired at once, and reportErrors later forwards the queued errors.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileBSetValidator;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.afc.event.ContextEventSource;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.util.PathUtil;

import java.util.ArrayList;

public class MSExchangeBSetValidator extends BaseBSetValidator
{
    /**
     * Backup set type code. It is passed to every MSExchangeBackupManager path test and compared
     * with "8" and the VSS types to choose which files are required.
     */
    private String bsType = "";

    /**
     * Each Found flag is set by hasNext when it sees a completed matching file, and is read by
     * checkErrors; the database-directory flags are cleared after each database directory is
     * checked.
     */
    private boolean guidFound = false;

    private boolean stmFound = false;

    private boolean edbFound = false;

    private boolean chkFound = false;

    private boolean tmpLogFound = false;

    /**
     * Set when an entry has extension type "2007", or the type is "8" or a VSS type. checkErrors
     * never clears it, so once it is set the STM checks are skipped for every later database
     * directory too.
     */
    private boolean exchange2007 = false;

    /**
     * Backup job of the last STM data file seen; checkErrors compares it with edbBackupJob to
     * decide whether the timestamp gap check applies.
     */
    private String stmBackupJob = "";

    private String edbBackupJob = "";

    /**
     * Last-modified value of that STM file as parsed from the entry; it stays 0 until one is seen.
     */
    private long stmLastModified = 0;

    private long edbLastModified = 0;

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000, which is two hours if the last-modified values are
     * milliseconds. A larger STM/EDB gap within one backup job is reported.
     */
    private final long maxTimeGap = 2 * 60 * 60 * 1000;

    /**
     * Set in hasNext for components and writers XML files, and checked only in VSS config XML
     * directories.
     */
    private boolean componentsXmlFound = false;

    private boolean writersXmlFound = false;

    /**
     * Hex sequence number of the last full-backup log in the current prefix run; -1 means no log
     * has been seen since the last reset.
     */
    private long prevLogSeq = -1;

    /**
     * Three-character prefix of the last log file; a different prefix starts a new sequence.
     */
    private String prevLogPrefix = "";

    public MSExchangeBSetValidator(FileBSetValidator source, String bsType)
    {
        super(source);
        this.bsType = bsType;
    }

    @Override
    public boolean hasNext()
    {
        if (debug)
        {
            System.out.println("[MSExchangeBSetValidator][hasNext] Checking Path = " + this.getCurrentPath());
        }
        // The base result is returned unchanged; the steps below only update flags and never stop
        // the iteration.
        boolean result =  super.hasNext();
        if(isValidateDir(getCurrentPath(),true))
        {
            if (debug)
            {
                System.out.println("[MSExchangeBSetValidator][hasNext] " + getCurrentPath() + " is a validate dir");
            }
            // Only the most recently added entry is examined, so each call classifies at most one
            // file.
            ArrayList<FileEntry> entries = this.getEntries();
            if (entries != null && !entries.isEmpty())
            {
                FileEntry entry = entries.get(entries.size() - 1);
                // Directories and entries not yet completed are ignored, so a partly written file
                // never counts as present.
                if (!entry.isDir() && entry.isCompleted())
                {
                    String fullPath = entry.getFullPath();
                    String fileName = PathUtil.getFileName(fullPath);
                    String backupJob = entry.getBackupJob();
                    if (debug)
                    {
                        System.out.println("[MSExchangeBSetValidator][hasNext] Check file =" + fileName);
                    }
                    // This test runs for every completed file, before the file-name chain, so any
                    // single qualifying entry marks the set as Exchange 2007.
                    if ("2007".equals(entry.getExtType()) || "8".equals(bsType) || MSExchangeBackupManager.isExchangeVSSType(bsType))
                    {
                        exchange2007 = true;
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] File is Exchange 2007");
                        }

                    }
                    // The branches form one else-if chain, so a file is counted as one kind only.
                    // The log sequence is checked only for names that match none of the earlier
                    // kinds.
                    if (MSExchangeBackupManager.isGUIDFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] GUID File Found");
                        }
                        guidFound = true;
                    }
                    else if (MSExchangeBackupManager.isSTMFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] STM File Found");
                        }
                        stmFound = true;
                        // Checksum pair and link checksum entries still count as the file being
                        // present, but only the data file supplies the timestamp and backup job
                        // used for the STM/EDB gap check.
                        if (!entry.isChecksumPairFile() && !entry.isLinkChecksumFile())
                        {
                            // Long.parseLong throws NumberFormatException on a non-numeric value,
                            // and nothing here catches it, so the exception leaves hasNext.
                            stmLastModified = Long.parseLong(entry.getLastModified());

                            stmBackupJob = backupJob;
                        }

                    }
                    else if (MSExchangeBackupManager.isEDBFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] EDB File Found");
                        }
                        edbFound = true;
                        if (!entry.isChecksumPairFile() && !entry.isLinkChecksumFile())
                        {
                            edbLastModified = Long.parseLong(entry.getLastModified());

                            edbBackupJob = backupJob;
                        }

                    }
                    else if (MSExchangeBackupManager.isCHKFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] Checksum File Found");
                        }
                        chkFound = true;
                    }
                    else if (MSExchangeBackupManager.isTmpLogFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] tmp log File Found");
                        }
                        tmpLogFound = true;
                    }
                    else if (MSExchangeBackupManager.isComponentXMLFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] Component xml File Found");
                        }
                        componentsXmlFound = true;
                    }
                    else if (MSExchangeBackupManager.isWriterXMLFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] writer xml File Found");
                        }
                        writersXmlFound = true;
                    }

                    else if (MSExchangeBackupManager.isLogDir(bsType, getCurrentPath(), true))
                    {
                        if (debug)
                        {
                            System.out.println("[MSExchangeBSetValidator][hasNext] check Log Sequence");
                        }
                        checkLogSequence(entry);
                    }

                }
            }
        }
        return result;
    }

    /**
     * Tracks consecutive full-backup log files and queues an UNLINKED_LOG_SEQ_TPLATE error when a
     * number is skipped. The state is kept in prevLogSeq and prevLogPrefix across calls.
     */
    private void checkLogSequence(FileEntry entry)
    {
        // Only full-backup files and links to full ones are sequenced; every other entry is
        // skipped.
        if (!entry.isFullBackupFile() && !entry.isLink2Full())
        {
            return;
        }

        String fullPath = entry.getFullPath();
        String fileName = PathUtil.getFileName(fullPath);
        if (MSExchangeBackupManager.isLogFile(fileName))
        {
            // The first three characters form the prefix; parseLogSeq relies on the same
            // three-character width.
            String logPrefix = fileName.substring(0, 3);
            if (debug)
            {
                System.out.println("[MSExchangeBSetValidator][checkLogSequence] " + fileName + " is log file" + "Log Prefix" + logPrefix);
            }

            // A prefix change starts a new run, so the first log of the new prefix is accepted
            // whatever its number.
            if (!prevLogPrefix.equals(logPrefix))
            {
                if (debug)
                {
                    System.out.println("[MSExchangeBSetValidator][checkLogSequence] Log Prefix changed Prev =" + prevLogPrefix + " Current Prefix =" + logPrefix + "reset seq");
                }
                resetLogSeq();
                prevLogPrefix = logPrefix;
            }

            long thisLogSeq;
            try
            {
                thisLogSeq = parseLogSeq(fileName);
            }
            catch (NumberFormatException e)
            {
                // A malformed number is fired straight to the event firer instead of being queued,
                // and prevLogSeq stays as it was.
                Object[] tokens = { fullPath, e.getMessage() };
                TemplateEvent errorEvent = new TemplateEvent("NUMBER_FORMAT_LOG_SEQ_TPLATE", tokens);
                getEventFirer().fireErrorEvent(errorEvent);
                return;
            }

            if (debug)
            {
                System.out.println("[MSExchangeBSetValidator][checkLogSequence] Prev Seq = " + prevLogSeq + " This Seq " + thisLogSeq);
            }

            // A repeated number is ignored without error.
            if (prevLogSeq == thisLogSeq)
            {
                return;
            }
            else if (prevLogSeq == -1)
            {
                prevLogSeq = thisLogSeq;
            }
            else
            {
                // Example: after 0x19 (25), a file numbered 0x1B (27) is not the expected 26. The
                // error then names "1a", the lowercase hex of the expected number, together with
                // the file that was found.
                if (thisLogSeq != prevLogSeq + 1)
                {
                    Object[] tokens = { Long.toHexString(prevLogSeq + 1), fullPath };
                    TemplateEvent errorEvent = new TemplateEvent("UNLINKED_LOG_SEQ_TPLATE", tokens);
                    getErrors().add(errorEvent);
                    // The run continues from the file just found, so one gap yields one error
                    // rather than one for every later file.
                    prevLogSeq = thisLogSeq;
                    return;
                }
                else
                {
                    prevLogSeq = thisLogSeq;
                }
            }
        }
    }

    @Override
    public void reportErrors()
    {
        // Queued errors go out in the order they were added; nothing removes them from the list
        // here.
        ArrayList<TemplateEvent> errors = this.getErrors();
        for (TemplateEvent errorEvent : errors)
        {
            // A backup-set-aware firer also receives the backup set id and name.
            if (this.getEventFirer() instanceof ContextEventSource)
            {
                ((ContextEventSource) this.getEventFirer()).reportErrorEvent(errorEvent, this.getBackupSet().getBackupSetId(), this.getBackupSet().getBackupSetName());
            }
            else
            {
                this.getEventFirer().fireErrorEvent(errorEvent);
            }
        }
    }

    /**
     * Turns the Found flags gathered by hasNext into errors for the current path. It does nothing
     * when shouldCheck returns false.
     */
    @Override
    public void checkErrors()
    {
        if (!shouldCheck())
        {
            return;
        }

        String path = getCurrentPath();
        // A path can be both a database dir and a VSS config XML dir; the two blocks below are
        // independent, and each tests and clears its own flags.
        if (isValidateDir(path, true))
        {
            if (MSExchangeBackupManager.isDatabaseDir(bsType, path, true))
            {
                if (debug)
                {
                    System.out.println("[MSExchangeBSetValidator][checkError][Database Dir] Validate Path=\"" + path + "\"" + " Found EDB=" + edbFound + " Found CHK=" + chkFound + " Found GUID=" + guidFound + " Found STM=" + stmFound);
                }
                // An EDB file is required for every backup type.
                if (!edbFound)
                {
                    this.setFailed(true);
                    Object[] tokens = { path };
                    TemplateEvent errorEvent = new TemplateEvent("NO_EDB_TPLATE", tokens);
                    // contains compares with equals, so an equal event already queued for this
                    // path is not added twice.
                    if(!getErrors().contains(errorEvent))
                        getErrors().add(errorEvent);
                }
                // VSS backups need a CHK file instead of a GUID file. Other types need a GUID
                // file, plus an STM file unless exchange2007 is set.
                if (MSExchangeBackupManager.isExchangeVSSType(bsType))
                {
                    if (!chkFound)
                    {
                        this.setFailed(true);
                        Object[] tokens = { path };
                        TemplateEvent errorEvent = new TemplateEvent("NO_CHK_TPLATE", tokens);
                        if(!getErrors().contains(errorEvent))
                            getErrors().add(errorEvent);
                    }

                }
                else
                {
                    if (!guidFound)
                    {
                        this.setFailed(true);
                        Object[] tokens = { path };
                        TemplateEvent errorEvent = new TemplateEvent("NO_GUID_TPLATE", tokens);
                        if(!getErrors().contains(errorEvent))
                            getErrors().add(errorEvent);
                    }

                    if (!exchange2007)
                    {
                        if (!stmFound)
                        {
                            this.setFailed(true);
                            Object[] tokens = { path };
                            TemplateEvent errorEvent = new TemplateEvent("NO_STM_TPLATE", tokens);
                            if(!getErrors().contains(errorEvent))
                                getErrors().add(errorEvent);
                        }

                        // Example: an STM and an EDB file, both in job "j1", with last-modified
                        // values 0 and 7,200,001 differ by more than maxTimeGap, which gives
                        // STM_EBD_MISMATCH_TPLATE. Unlike the missing-file cases, this error does
                        // not call setFailed.
                        if (stmBackupJob.equals(edbBackupJob) && (java.lang.Math.abs(stmLastModified - edbLastModified)) > maxTimeGap)
                        {
                            // A job of "." is shown as "none" in the message tokens.
                            if (".".equals(stmBackupJob))
                            {
                                stmBackupJob = "none";
                            }
                            if (".".equals(edbBackupJob))
                            {
                                edbBackupJob = "none";
                            }
                            Object[] tokens = { stmBackupJob, edbBackupJob, path };
                            TemplateEvent errorEvent = new TemplateEvent("STM_EBD_MISMATCH_TPLATE", tokens);
                            if(!getErrors().contains(errorEvent))
                                getErrors().add(errorEvent);
                        }
                    }
                }
                // Cleared so the next database directory starts with no files seen; tmpLogFound
                // and exchange2007 are not touched here.
                edbFound = false;
                chkFound = false;
                guidFound = false;
                stmFound = false;
                stmLastModified = 0;
                edbLastModified = 0;
                stmBackupJob = "";
                edbBackupJob = "";
            }
            if (MSExchangeBackupManager.isVSSConfigXMLDir(bsType, path, true))
            {
                if (debug)
                {
                    System.out.println("[MSExchangeBSetValidator][checkError][VSS ConfigXML Dir] Validate Path=\"" + path + "\"" + " FoundComponents Xml=" + componentsXmlFound + " FoundWriters Xml=" + writersXmlFound);
                }
                if (!componentsXmlFound)
                {
                    this.setFailed(true);
                    Object[] tokens = { path };
                    TemplateEvent errorEvent = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", tokens);
                    if(!getErrors().contains(errorEvent))
                        getErrors().add(errorEvent);
                }
                if (!writersXmlFound)
                {
                    this.setFailed(true);
                    Object[] tokens = { path };
                    TemplateEvent errorEvent = new TemplateEvent("NO_WRITERS_XML_TPLATE", tokens);
                    if(!getErrors().contains(errorEvent))
                        getErrors().add(errorEvent);
                }
                // Cleared so the next VSS config directory must supply its own XML files.
                componentsXmlFound = false;
                writersXmlFound = false;
            }
        }

    }

    /**
     * Takes everything between the first three characters and ".log" as hex: e.g.
     * "E000000001B.log" gives "0000001B", which is 27. A name shorter than seven characters throws
     * StringIndexOutOfBoundsException.
     */
    private long parseLogSeq(String name)
    {
        // a three-character prefix, a hexadecimal sequence number, then ".log"
        return Long.parseLong(name.substring("E00".length(), name.length() - ".log".length()), 16);
    }

    /**
     * Public, so a caller can force the next log to be treated as the start of a new run.
     */
    public void resetLogSeq()
    {
        this.prevLogSeq = -1;
    }

    /**
     * A directory is validated when it is a VSS config XML, database or log directory for this
     * backup type; isSourcePath is passed through unchanged.
     */
    private boolean isValidateDir(String path, boolean isSourcePath)
    {
        return MSExchangeBackupManager.isVSSConfigXMLDir(bsType, path, isSourcePath) || MSExchangeBackupManager.isDatabaseDir(bsType, path, isSourcePath) || MSExchangeBackupManager.isLogDir(bsType, path, isSourcePath);
    }

}
