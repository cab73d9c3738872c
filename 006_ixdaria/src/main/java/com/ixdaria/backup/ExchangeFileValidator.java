/*
 * Validates a backup file set against expected .edb, .stm, .chk, tmp.log, Guid and XML files, in
 * one of two modes chosen at construction. hasNext lets the base iterator advance, then inspects
 * the first pending included file. It sets presence flags by name or extension, keeps the path and
 * time of changed .stm and .edb files, and passes files at a fixed depth to checkLogSequence.
 * onFinished turns missing files and sequence gaps into TemplateEvents kept in the extra list, and
 * finish fires them all as error events. The flags and lastLogSeq are never reset in this class,
 * so they build up for the life of the object.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;

import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class ExchangeFileValidator extends BackupFileIterator
{
    /**
     * Selects the strict layout. Log checks run at depth three, and components.xml and writers.xml
     * are required at "root". Elsewhere .chk and tmp.log are required instead of Guid and .stm.
     */
    private boolean strictMode = false;

    private boolean hasGuid = false || strictMode;

    private boolean hasStm = false;

    private boolean hasEdb = false;

    private boolean hasChk = false;

    private boolean hasTmpLog = false;

    /**
     * Set when any file reports version "2007". It lifts the .stm requirement and the .stm/.edb
     * time comparison.
     */
    private boolean is2007 = false;

    /**
     * stmName, edbName, stmTime and edbTime hold the path and last-modified value of the latest
     * changed .stm and .edb files seen, for comparison in onFinished.
     */
    private String stmName = "";

    private String edbName = "";

    private long stmTime = 0;

    private long edbTime = 0;

    final private long maxLogTimeDiff = 7200000; // 2 hours = 2*60*60*1000

    private boolean hasComponentsXml = false;

    private boolean hasWritersXml = false;

    /**
     * The last log sequence number seen, or -1 until the first numbered log arrives.
     */
    private long lastLogSeq = -1;

    public ExchangeFileValidator(BackupFileSetValidator inBackupFileSet, boolean strictMode)
    {
        super(inBackupFileSet);
        this.strictMode = strictMode;
    }

    @Override
    public boolean hasNext()
    {
        boolean rv = super.hasNext();

        String path = getPathPrefix();

        if(path != null && path.length() > 0)
        {
            if(!getPending().isEmpty())
            {
                BackupFileEntry entry = (BackupFileEntry)getPending().get(0);

                if(entry.isDirectory() == false && entry.isIncluded())
                {
                    String fileName = FileOps.getName(entry.getFullPath());
                    String filePath = entry.getFilePath();

                    if("2007".equals(entry.getVersion()))
                        is2007 = true;

                    // The branches are exclusive and tested in order, so the XML names are checked
                    // only in strict mode and only when no extension matched first.
                    if("Guid".equals(fileName))
                        hasGuid = true;
                    else if(fileName.toLowerCase().endsWith(".stm"))
                    {
                        hasStm = true;

                        // Only a file whose data or metadata changed updates the stored time and
                        // path. Long.parseLong throws NumberFormatException out of hasNext when
                        // the last-modified text is not a number.
                        if(!entry.isUnmodified() || !entry.isMetadataUnmodified())
                        {
                            stmTime = Long.parseLong(entry.getLastModified());
                            stmName = filePath;
                        }
                    }
                    else if(fileName.toLowerCase().endsWith(".edb"))
                    {
                        hasEdb = true;

                        if(!entry.isUnmodified() || !entry.isMetadataUnmodified())
                        {
                            edbTime = Long.parseLong(entry.getLastModified());
                            edbName = filePath;
                        }
                    }
                    else if(fileName.toLowerCase().endsWith(".chk"))
                        hasChk = true;
                    else if(fileName.toLowerCase().endsWith("tmp.log"))
                        hasTmpLog = true;
                    else if(strictMode)
                    {
                        if("components.xml".equals(fileName))
                            hasComponentsXml = true;
                        else if("writers.xml".equals(fileName))
                            hasWritersXml = true;
                    }
                    
                    
                    // Sequence checks run only for prefixes at the mode's depth, as judged by
                    // isDepthThree or isDepthTwo.
                    if(strictMode)
                    {
                        if(isDepthThree(getPathPrefix()))
                            checkLogSequence(entry);
                    }
                    else
                    {
                        if(isDepthTwo(getPathPrefix()))
                            checkLogSequence(entry);
                    }
                }
            }
        }

        return(rv);
    }

    private void checkLogSequence(BackupFileEntry inEntry)
    {
        // Only changed files take part. Names that isIgnorable accepts, and names that parseLogSeq
        // maps to -1, are skipped.
        if(inEntry.isModified() || inEntry.isMetadataModified())
        {
            String filePath = inEntry.getFullPath();
            String fileName = FileOps.getName(filePath);
    
            if(isIgnorable(fileName))
                return;
    
            long thisSeq = 0;
    
            try
            {
                thisSeq = parseLogSeq(fileName);
            }
            catch(NumberFormatException e)
            {
                // A name with no hex digits between its first letter and .log, such as x.log, is
                // reported at once as an error event rather than queued in the extra list.
                Object[] args =
                {
                        filePath, e.getMessage()
                };
                TemplateEvent evt = new TemplateEvent("NUMBER_FORMAT_LOG_SEQ_TPLATE", args);
                getEventSink().fireErrorEvent(evt);
                return;
            }
    
            // A repeat of the last number is ignored, and the first number seen becomes the
            // baseline.
            if(thisSeq == -1 || lastLogSeq == thisSeq)
                return;
    
            if(lastLogSeq == -1)
            {
                lastLogSeq = thisSeq;
            }
            else if(thisSeq != lastLogSeq + 1)
            {
                // A gap queues an UNLINKED_LOG_SEQ_TPLATE event naming the expected next number in
                // lowercase hex. For example, 1a followed by 1c reports 1b. The sequence then
                // continues from the new number.
                Object[] args =
                {
                        Long.toHexString(lastLogSeq + 1), filePath
                };
                TemplateEvent evt = new TemplateEvent("UNLINKED_LOG_SEQ_TPLATE", args);
                getExtra().add(evt);
                lastLogSeq = thisSeq;
            }
            else
            {
                lastLogSeq = thisSeq;
            }
        }
    }

    @Override
    public void finish()
    {
        ArrayList extra = getExtra();

        Iterator evtItr = extra.iterator();

        while(evtItr.hasNext())
        {
            TemplateEvent evt = (TemplateEvent)evtItr.next();
            getEventSink().fireErrorEvent(evt);
        }
    }

    @Override
    public void onFinished()
    {
        if(getHasMore() == false)
            return;

        // The "root" prefix checks only the strict-mode XML files. Every other prefix goes through
        // the per-mode checks below, followed by the .edb check.
        if("root".equals(getPathPrefix()))
        {
            if(strictMode)
            {
                if(hasComponentsXml == false)
                {
                    setFlag(true);
    
                    TemplateEvent evt = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", null);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }
                
                if(hasWritersXml == false)
                {
                    setFlag(true);
    
                    TemplateEvent evt = new TemplateEvent("NO_WRITERS_XML_TPLATE", null);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }
            }
        }
        else
        {
            if(strictMode == false)
            {
                // In non-strict mode a depth-two prefix returns early, which skips the .edb check
                // as well.
                if(isDepthTwo(getPathPrefix()))
                    return;

                if(hasGuid == false)
                {
                    setFlag(true);

                    Object[] args =
                    {
                        getPathPrefix()
                    };

                    TemplateEvent evt = new TemplateEvent("NO_GUID_TPLATE", args);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }

                if(!is2007 && hasStm == false)
                {
                    setFlag(true);

                    Object[] args =
                    {
                        getPathPrefix()
                    };

                    TemplateEvent evt = new TemplateEvent("NO_STM_TPLATE", args);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }

                // A mismatch needs different .stm and .edb paths and last-modified values more
                // than maxLogTimeDiff apart in either direction; times 0 and 7200001 qualify.
                // Unlike the other checks, this one does not call setFlag.
                if(!is2007 && !stmName.equals(edbName) && Math.abs(stmTime - edbTime) > maxLogTimeDiff)
                {
                    if(".".equals(stmName))
                        stmName = "none";

                    if(".".equals(edbName))
                        edbName = "none";

                    Object[] args =
                    {
                        getPathPrefix()
                    };

                    TemplateEvent evt = new TemplateEvent("STM_EBD_MISMATCH_TPLATE", args);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }
            }
            else
            {
                if(hasChk == false)
                {
                    setFlag(true);

                    Object[] args =
                    {
                        getPathPrefix()
                    };

                    TemplateEvent evt = new TemplateEvent("NO_CHK_TPLATE", args);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }

                if(hasTmpLog == false)
                {
                    setFlag(true);

                    Object[] args =
                    {
                        getPathPrefix()
                    };

                    TemplateEvent evt = new TemplateEvent("NO_TMP_LOG_TPLATE", args);
                    if(getExtra().contains(evt) == false)
                        getExtra().add(evt);
                }
            }

            // Every non-root prefix that reaches this point needs at least one .edb file, in
            // either mode.
            if(hasEdb == false)
            {
                setFlag(true);

                Object[] args =
                {
                    getPathPrefix()
                };

                TemplateEvent evt = new TemplateEvent("NO_EDB_TPLATE", args);
                if(getExtra().contains(evt) == false)
                    getExtra().add(evt);
            }
        }
    }

    /**
     * Returns the hex digits between the first letter and the .log suffix. It returns -1 when the
     * name does not end in .log (case ignored) or starts with a non-letter. For example,
     * E000001A.log yields 0x1A, which is 26.
     */
    private long parseLogSeq(String logName)
    {
        if(!logName.toLowerCase().endsWith(".log"))
            return -1;

        String fileName = logName;

        if(!Character.isLetter(fileName.charAt(0)))
            return -1;

        int lastIndex = ".log".length();

        if(fileName.length() > lastIndex)
        {
            String substr = fileName.substring(1, fileName.length() - lastIndex);
            return Long.parseLong(substr, 16);
        }
        else
            return -1;
    }

    /**
     * True when FileOps.getParent gives a non-null result twice and null on the third call.
     */
    private boolean isDepthTwo(String path)
    {
        String parent = FileOps.getParent(path);
        if(parent == null)
            return(false);

        parent = FileOps.getParent(parent);
        if(parent == null)
            return(false);

        parent = FileOps.getParent(parent);

        if(parent == null)
            return(true);
        else
            return(false);
    }

    /**
     * Same walk as isDepthTwo one level deeper: three non-null parents, then null.
     */
    private boolean isDepthThree(String path)
    {
        String parent = FileOps.getParent(path);
        if(parent == null)
            return(false);

        parent = FileOps.getParent(parent);
        if(parent == null)
            return(false);

        parent = FileOps.getParent(parent);
        if(parent == null)
            return(false);

        String parent2 = FileOps.getParent(parent);

        if(parent2 == null)
            return(true);
        else
            return(false);
    }

    /**
     * Names the sequence check skips: null or empty names, tmp.log and .edb files, and
     * seven-character names that start with uppercase E and end in .log, such as E00.log.
     */
    private boolean isIgnorable(String inFileName)
    {
        if(inFileName == null)
            return true;

        if("".equals(inFileName))
            return true;

        if(inFileName.toLowerCase().endsWith("tmp.log"))
            return true;

        if(inFileName.toLowerCase().endsWith(".edb"))
            return true;

        String firstChar = inFileName.substring(0, 1);
        if("E".equals(firstChar))
        {
            if(7 == inFileName.length() && inFileName.toLowerCase().endsWith(".log"))
                return true;
        }

        return false;
    }
}
