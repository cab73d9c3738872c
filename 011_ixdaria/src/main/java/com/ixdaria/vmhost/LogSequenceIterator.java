/*
 * Watches the files a ValidatedIterator hands out for a backup job and checks that the job's files
 * look complete. After each hasNext it inspects the newest pending file and sets found-flags for
 * Guid, STM, EDB, CHK, temporary log, 2007 data and, in strict mode, components.xml and
 * writers.xml. At one folder depth it also checks that log sequence numbers rise by one.
 * onFinished turns missing pieces into collected error events and marks the set dirty, and close
 * fires every collected event. Flags and the last log number are fields that nothing in this class
 * resets, so results build up over all files seen.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.ArrayList;
import java.util.Iterator;

import com.ixdaria.afc.event.DetailedEventSource;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class LogSequenceIterator extends ValidatedIterator
{
    /**
     * Selects the strict checks (components.xml, writers.xml and CHK file) instead of the
     * Guid / STM checks.
     */
    private boolean           strictMode       = false;

    /**
     * The flag that indicates a Guid file has been found
     */
    private boolean           guidFound        = strictMode;
    
    /**
     * The flag that indicates a STM file has been found
     */
    private boolean           stmFound         = false;

    /**
     * The flag that indicates a EDB file has been found
     */
    private boolean           edbFound         = false;

    /**
     * The flag that indicates a CHK file has been found
     */
    private boolean           chkFound         = false;

    /**
     * The flag that indicates temporary LOG file has been found
     */
    private boolean           tmpLogFound      = false;

    /**
     * The flag that indicates this is Exchange 2007 data
     */
    private boolean           found2007        = false;

    /**
     * The backup job of the last STM file
     */
    private String            stmBackupJob     = "";

    /**
     * The backup job of the last EDB file
     */
    private String            edbBackupJob     = "";

    /**
     * The last modified time for the last STM file
     */
    private long              stmModified      = 0;

    /**
     * The last modified time for the last EDB file
     */
    private long              edbModified      = 0;

    /**
     * maximum allowed last modified date difference in msec, if the difference is over this limit, we
     * take it as a mismatch
     */
    private final long        maxModifiedGap   = 2 * 60 * 60 * 1000; // 2 hours

    /**
     * The flag that indicates a components.xml file has been found
     */
    private boolean           componentsFound  = false;

    /**
     * The flag that indicates a writers.xml file has been found
     */
    private boolean           writersFound     = false;

    /**
     * The sequence number of the last checked log file, -1 if none has been checked yet.
     */
    private long              lastLogSeq       = -1L;

    public LogSequenceIterator(FileBSetValidator bfs, boolean strict)
    {
        super(bfs);
        this.strictMode = strict;
    }

    @Override
    public boolean hasNext()
    {
        // The base class call comes first; the checks below then look at the last entry of
        // getPending, and b is returned unchanged.
        boolean b = super.hasNext();
        // Files are tracked only when a job name is set; a null or empty name skips all checks.
        if (getJobName() != null && getJobName().length() > 0)
        {
            ArrayList bfs = getPending();
            if (bfs != null && !bfs.isEmpty())
            {
                BackupFile bf = (BackupFile) bfs.get(bfs.size() - 1);
                // Directories and files not marked completed are ignored for both the flags and
                // the sequence check.
                if (!bf.isDir() && bf.isCompleted())
                {
                    String name = FileOps.getName(bf.getFullPath());
                    String backupJob = bf.getBackupJob();
                    // found2007 later exempts the job from the STM checks in onFinished.
                    if ("2007".equals(bf.getExtType()))
                    {
                        found2007 = true;
                    }
                    // Guid must match exactly, while the other names are matched
                    // case-insensitively by their ending; the else-if chain lets a file set at
                    // most one of these name flags.
                    if ("Guid".equals(name))
                    {
                        guidFound = true;
                    }
                    else if (name.toLowerCase().endsWith(".stm"))
                    {
                        stmFound = true;
                        // Checksum-pair and link-checksum entries still count as found but do not
                        // overwrite the modified time and job used by the STM/EDB mismatch test;
                        // the last regular file seen wins.
                        if (!bf.isChecksumPairFile() && !bf.isLinkChecksumFile())
                        {
                            stmModified = Long.parseLong(bf.getLastModified());
                            stmBackupJob = backupJob;
                        }
                    }
                    else if (name.toLowerCase().endsWith(".edb"))
                    {
                        edbFound = true;
                        if (!bf.isChecksumPairFile() && !bf.isLinkChecksumFile())
                        {
                            edbModified = Long.parseLong(bf.getLastModified());
                            edbBackupJob = backupJob;
                        }
                    }
                    else if (name.toLowerCase().endsWith(".chk"))
                    {
                        chkFound = true;
                    }
                    else if (name.toLowerCase().endsWith("tmp.log"))
                    {
                        tmpLogFound = true;
                    }
                    else
                    {
                        // components.xml and writers.xml are tracked only in strict mode, the only
                        // mode that checks them.
                        if (strictMode)
                        {
                            if ("components.xml".equals(name))
                            {
                                componentsFound = true;
                            }
                            else if ("writers.xml".equals(name))
                            {
                                writersFound = true;
                            }
                        }
                    }

                    // The sequence check is called for every completed file; checkLogSequence
                    // itself drops anything that is not a full, numbered log.
                    if (strictMode)
                    {
                        // isAtDepthThree takes one getParent step more than isAtDepthTwo.
                        if (isAtDepthThree(getJobName()))
                        {
                            // Strict mode checks the log sequence one folder level deeper
                            checkLogSequence(bf);
                        }
                    }
                    else
                    {
                        if (isAtDepthTwo(getJobName()))
                        {
                            checkLogSequence(bf);
                        }
                    }
                }
            }
        }
        return b;
    }

    /**
     * Check the backup files to ensure that they contain a full sequence of files.
     * <p>
     * Log names carry hex sequence numbers; each log must follow the previous one by one.
     * 
     * @param bf
     *            the backup file to be analyzed.
     */
    private void checkLogSequence(BackupFile bf)
    {
        // Only full backup files or links to one take part, so other files can never break the
        // sequence.
        if (!bf.isFullBackupFile() && !bf.isLink2Full())
        {
            return;
        }
        long curSeq = -1;
        String fp = bf.getFullPath();
        String name = FileOps.getName(fp);
        // Ignored names never reach parsing, so they neither advance nor break lastLogSeq.
        if (isIgnoredLog(name))
        {
            return;
        }
        try
        {
            // E.g. "E0000000A1F.log" gives 0xA1F = 2591; a name without ".log" gives -1.
            curSeq = parseLogSequence(name);
        }
        catch (NumberFormatException nfe)
        {
            // A bad hex part is reported at once through the event source instead of being
            // collected for close, and lastLogSeq stays as it was; "X.log" lands here because its
            // number part is empty.
            Object[] subst =
            {   fp, nfe.getMessage()};
            TemplateEvent e = new TemplateEvent("NUMBER_FORMAT_LOG_SEQ_TPLATE", subst);
            getEventSource().fireErrorEvent(e);
            return;
        }

        // Non-log files (-1) and the same sequence seen again, for example from another job, are
        // not gaps.
        if (curSeq == -1 || lastLogSeq == curSeq)
        {
            return;
        }

        if (lastLogSeq == -1)
        {
            // The first numbered log only seeds lastLogSeq.
            lastLogSeq = curSeq;
        }
        else if (curSeq != (lastLogSeq + 1))
        {
            // If we do not have +1 for the sequence number then there is a issue
            Object[] subst =
            {   Long.toHexString(lastLogSeq + 1), fp};
            // The event names the expected number in hex and the file found: after 0x1A, a log
            // numbered 0x1C reports "1b" with its path. A lower number counts as a gap too.
            TemplateEvent e = new TemplateEvent("UNLINKED_LOG_SEQ_TPLATE", subst);
            getCollected().add(e);
            // Resyncing to the number found means one gap yields one event rather than one for
            // each later log.
            lastLogSeq = curSeq;
        }
        else
        {
            lastLogSeq = curSeq;
        }
    }

    @Override
    public void close()
    {
        // Both the gap events and the onFinished events reach the event source here, with the file
        // system's id and name when it supports detailed events.
        for (Iterator itr = getCollected().iterator(); itr.hasNext();)
        {
            TemplateEvent e = (TemplateEvent) itr.next();
            if (getEventSource() instanceof DetailedEventSource)
            {
                ((DetailedEventSource) getEventSource()).fireDetailedErrorEvent(e,
                    getFileSystem().getId(),
                    getFileSystem().getName());
            }
            else
            {
                getEventSource().fireErrorEvent(e);
            }
        }
    }

    @Override
    public void onFinished()
    {
        // The checks run only while hasMoreInput reports true; otherwise onFinished does nothing.
        if(!hasMoreInput())
        {
        	return;
        }
        
        // The "root" job is checked only in strict mode and only for the two XML files; the Guid,
        // STM, CHK and EDB checks apply to other jobs.
        if ("root".equals(getJobName()))
        {
            if (strictMode)
            {
                if (!componentsFound)
                {
                    setDirty(true);
                    TemplateEvent e = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", null);
                    // An event already in the collected list by equals is not added again, so
                    // repeated calls add each event once.
                    if (!getCollected().contains(e))
                    {
                        getCollected().add(e);
                    }
                }
                if (!writersFound)
                {
                    setDirty(true);
                    TemplateEvent e = new TemplateEvent("NO_WRITERS_XML_TPLATE", null);
                    if (!getCollected().contains(e))
                    {
                        getCollected().add(e);
                    }
                }
            }
        }
        else
        {
            if (!strictMode)
            {
                // Non-strict jobs at depth two are where logs are sequence-checked; they return
                // before every completeness check, including the EDB one.
                if(isAtDepthTwo(getJobName()))
                {
                    return;
                }
                
                if (!guidFound)
                {
                    setDirty(true);
                    Object[] subst =
                    {   getJobName()};
                    TemplateEvent e = new TemplateEvent("NO_GUID_TPLATE", subst);
                    if (!getCollected().contains(e))
                    {
                        getCollected().add(e);
                    }
                }

                // 2007 data is exempt from the STM requirement and from the mismatch test below.
                if (!found2007 && !stmFound)
                {
                    setDirty(true);
                    Object[] subst =
                    {   getJobName()};
                    TemplateEvent e = new TemplateEvent("NO_STM_TPLATE", subst);
                    if (!getCollected().contains(e))
                    {
                        getCollected().add(e);
                    }
                }
                // A mismatch needs a different job for the last STM and EDB files and modified
                // times over 7,200,000 ms apart; times of 0 and 9,000,000 trip it when the jobs
                // differ.
                if (!found2007 && !strictMode && !stmBackupJob.equals(edbBackupJob) && Math.abs(stmModified
                    - edbModified) > maxModifiedGap)
                {
                    // A job of "." appears as "none" in the event text; the fields themselves are
                    // rewritten.
                    if (".".equals(stmBackupJob))
                    {
                        stmBackupJob = "none";
                    }
                    if (".".equals(edbBackupJob))
                    {
                        edbBackupJob = "none";
                    }
                    Object[] subst =
                    {   stmBackupJob, edbBackupJob, getJobName()};
                    TemplateEvent e = new TemplateEvent("STM_EBD_MISMATCH_TPLATE", subst);
                    if (!getCollected().contains(e))
                    {
                        getCollected().add(e);
                    }
                }
            }
            else
            {
                // Strict mode replaces the Guid and STM checks with the CHK check.
                if (!chkFound)
                {
                    setDirty(true);
                    Object[] subst =
                    {   getJobName()};
                    TemplateEvent e = new TemplateEvent("NO_CHK_TPLATE", subst);
                    if (!getCollected().contains(e))
                    {
                        getCollected().add(e);
                    }
                }
            }
            // Every non-root job that did not return early must have an EDB file.
            if (!edbFound)
            {
                setDirty(true);
                Object[] subst =
                {   getJobName()};
                TemplateEvent e = new TemplateEvent("NO_EDB_TPLATE", subst);
                if (!getCollected().contains(e))
                {
                    getCollected().add(e);
                }
            }
        }
    }

    private long parseLogSequence(String name)
    {
        long result = -1;

        // Only names ending ".log", in any case, carry a number; all others give -1, which
        // checkLogSequence skips.
        if (!name.toLowerCase().endsWith(".log"))
        {
            return result;
        }
        String fn = name;
        // The first character must be a letter and is dropped, the rest before ".log" is read as
        // hex, e.g. "E0000000A1F.log" gives 2591. A leading non-letter yields -1.
        if (Character.isLetter(fn.charAt(0)))
        {
            if (fn.length() > ".log".length())
            {
                result = Long.parseLong(fn.substring(1, fn.length() - ".log".length()), 16);
            }
        }

        return result;
    }
    
    private boolean isAtDepthTwo(String relPath)
    {
        // True only when the first two getParent calls return non-null and the third returns null.
        String s = FileOps.getParent(relPath);
        if(s == null)
        {
            return false;
        }
        s = FileOps.getParent(s);
        if(s == null)
        {
            return false;
        }
        s = FileOps.getParent(s);
        if(s == null)
        {
            return true;
        }
        
        return false;
    }
    
    private boolean isAtDepthThree(String relPath)
    {
        // Same walk as isAtDepthTwo with one more step: true only when the fourth getParent call
        // returns null.
        String s = FileOps.getParent(relPath);
        if(s == null)
        {
            return false;
        }
        s = FileOps.getParent(s);
        if(s == null)
        {
            return false;
        }
        s = FileOps.getParent(s);
        if(s == null)
        {
            return false;
        }
        s = FileOps.getParent(s);
        if(s == null)
        {
            return true;
        }
        
        return false;
    }

    private boolean isIgnoredLog(String name)
    {
        if(name == null)
        {
            return true;
        }
        
        if ("".equals(name))
        {
            return true;
        }
        
        // Case-insensitive endings; these names are kept out of the sequence check.
        if (name.toLowerCase().endsWith("tmp.log"))
        {
            return true;
        }
        if (name.toLowerCase().endsWith(".edb"))
        {
            return true;
        }
        // A seven-character name starting with upper-case "E" and ending ".log", such as
        // "E00.log", is skipped.
        if ("E".equals(name.substring(0, 1)) && 7 == name.length()
            && name.toLowerCase().endsWith(".log"))
        {
            return true;
        }

        return false;
    }
}
