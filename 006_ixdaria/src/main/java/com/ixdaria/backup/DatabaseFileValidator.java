/*
 * Checks a backup file set for a file named DATABASE_*.bak. Each hasNext call lets the base
 * iterator advance, then inspects the first pending entry when the path prefix is not empty.
 * onFinished records a NO_DB_FILE_TPLATE event with the prefix if no such file was seen, then
 * resets the flag. finish fires every collected event as an error event.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;

import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class DatabaseFileValidator extends BackupFileIterator
{
    private boolean hasDbFile = false;

    public DatabaseFileValidator(BackupFileSetValidator inBackupFileSet)
    {
        super(inBackupFileSet);
    }

    @Override
    public boolean hasNext()
    {
        boolean rv = super.hasNext();
    
        if("".equals(getPathPrefix()) == false)
        {
            if(getPending().isEmpty() == false)
            {
                BackupFileEntry entry = (BackupFileEntry)getPending().get(0);
    
                if(entry.isDirectory() == false && entry.isIncluded())
                {
                    String fileName = FileOps.getName(entry.getFullPath());

                    if(fileName.startsWith("DATABASE_") && fileName.endsWith(".bak"))
                        hasDbFile = true;
                }
            }
        }
    
        return(rv);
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
    protected void onFinished()
    {
        if(getHasMore() == false)
            return;

        if(hasDbFile == false)
        {
            setFlag(true);
    
            Object[] args = 
            {
                getPathPrefix()
            };
    
            TemplateEvent evt = new TemplateEvent("NO_DB_FILE_TPLATE", args);
            // The event is added only when no equal event is already collected, so repeats for the
            // same prefix are not stored.
            if(getExtra().contains(evt) == false)
                addExtra(evt);
        }
    
        // Reset so the next call starts a fresh search.
        hasDbFile = false;
    }
}
