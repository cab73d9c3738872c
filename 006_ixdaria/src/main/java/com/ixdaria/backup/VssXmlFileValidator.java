/*
 * Checks that a backup file set contains files named components.xml and writers.xml. Each hasNext
 * call lets the base iterator advance, then examines the first pending entry when the path prefix
 * is not empty and sets a flag for either name it matches. onFinished reports whichever file is
 * missing as a TemplateEvent carrying the prefix, then clears both flags for the next call. finish
 * fires the collected events as error events.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;

import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class VssXmlFileValidator extends BackupFileIterator
{
    private boolean hasComponentsXml = false;
    private boolean hasWritersXml = false;

    public VssXmlFileValidator(BackupFileSetValidator inBackupFileSet)
    {
        super(inBackupFileSet);
    }

    @Override
    public boolean hasNext()
    {
        boolean rv = super.hasNext();

        String path = getPathPrefix();
        ArrayList pending = getPending();
        if("".equals(path) == false)
        {
            if(pending.isEmpty() == false)
            {
                BackupFileEntry entry = (BackupFileEntry)pending.get(0);

                if(entry.isDirectory() == false && entry.isIncluded())
                {
                    String fileName = FileOps.getName(entry.getFullPath());

                    // Names must match exactly, so a case variant such as Components.xml is not
                    // counted.
                    if("components.xml".equals(fileName))
                        hasComponentsXml = true;
                    else if("writers.xml".equals(fileName))
                        hasWritersXml = true;
                }
            }
        }

        return(rv);
    }

    @Override
    public void finish()
    {
        ArrayList extra = getExtra();
        Iterator extraItr = extra.iterator();

        while(extraItr.hasNext())
        {
            TemplateEvent evt = (TemplateEvent)extraItr.next();
            getEventSink().fireErrorEvent(evt);
        }
    }

    @Override
    protected void onFinished()
    {
        // When getHasMore is false the method returns before checking or resetting either flag.
        if(getHasMore() == false)
            return;

        String path = getPathPrefix();

        if(hasComponentsXml == false)
        {
            setFlag(true);

            Object[] args = 
            {
                path
            };

            TemplateEvent evt = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", args);
            // An equal event already collected is not added again.
            if(getExtra().contains(evt) == false)
                addExtra(evt);
        }

        if(hasWritersXml == false)
        {
            setFlag(true);

            Object[] args = 
            {
                path
            };

            TemplateEvent evt = new TemplateEvent("NO_WRITERS_XML_TPLATE", args);
            if(getExtra().contains(evt) == false)
                addExtra(evt);
        }

        hasComponentsXml = false;
        hasWritersXml = false;
    }
}
