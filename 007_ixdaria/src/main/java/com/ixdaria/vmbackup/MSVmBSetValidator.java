/*
 * Checks that each VSS configuration directory in a virtual-machine backup set holds both
 * components.xml and writers.xml. hasNext advances the base iterator and, inside such a directory,
 * looks at the newest completed file entry and sets the matching flag. checkErrors reads the flags
 * for the current path. For each missing file it queues NO_COMPONENTS_XML_TPLATE or
 * NO_WRITERS_XML_TPLATE and marks the set failed, then clears both flags. reportErrors fires the
 * queued errors without backup set context.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileBSetValidator;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.PathUtil;

import java.util.ArrayList;

public class MSVmBSetValidator extends BaseBSetValidator
{

    /**
     * Public and mutable; hasNext sets these flags and checkErrors resets them for each config
     * directory.
     */
    public boolean componentsXmlFound = false;

    public boolean writersXmlFound = false;

    public MSVmBSetValidator(FileBSetValidator source)
    {
        super(source);
    }

    @Override
    public boolean hasNext()
    {
        boolean result = super.hasNext();
        String path = this.getCurrentPath();
        if (isVssConfigDir(path))
        {
            // Once both files have been seen, later entries in the same directory are not
            // inspected.
            if (!componentsXmlFound || !writersXmlFound)
            {
                ArrayList<FileEntry> entries = this.getEntries();
                if (entries != null && !entries.isEmpty())
                {
                    FileEntry entry = entries.get(entries.size() - 1);
                    if (!entry.isDir() && entry.isCompleted())
                    {
                        String fullPath = entry.getFullPath();
                        String fileName = PathUtil.getFileName(fullPath);
                        if (debug)
                        {
                            System.out.println("[MSVmBSetValidator] [hasNext] Validate path=\"" + path + "\" Check FileName =" + fileName);
                        }
                        // Names are matched exactly and case-sensitively against the last path
                        // component, so "Components.xml" would not count.
                        if ("components.xml".equals(fileName))
                        {
                            if (debug)
                            {
                                System.out.println("[MSVmBSetValidator] [hasNext] Validate path=\"" + path + "\" COMPONENTS_XML found");
                            }
                            componentsXmlFound = true;
                        }

                        else if ("writers.xml".equals(fileName))
                        {
                            if (debug)
                            {
                                System.out.println("[MSVmBSetValidator] [hasNext] Validate path=\"" + path + "\" WRITERS_XML found");
                            }
                            writersXmlFound = true;
                        }

                    }
                }
            }

        }
        return result;
    }

    /**
     * Every queued error goes straight to fireErrorEvent, with no backup set id or name attached.
     */
    @Override
    public void reportErrors()
    {

        ArrayList<TemplateEvent> errors = this.getErrors();
        for (TemplateEvent errorEvent : errors)
        {
            this.getEventFirer().fireErrorEvent(errorEvent);
        }
    }

    @Override
    protected void checkErrors()
    {
        if (!shouldCheck())
        {
            return;
        }
        String path = getCurrentPath();
        if (isVssConfigDir(path))
        {
            if (debug)
            {
                System.out.println("[MSVmBSetValidator][checkError] Validate Path=\"" + path + "\"" + " FoundComponents Xml=" + componentsXmlFound + " FoundWriters Xml=" + writersXmlFound);
            }
            // Each missing file gives its own error, so both may be raised for one path.
            if (!componentsXmlFound)
            {
                this.setFailed(true);
                Object[] tokens = { path };
                TemplateEvent errorEvent = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", tokens);
                // An equal event already in the list is not added again, so repeated checks of one
                // path report once.
                if (!getErrors().contains(errorEvent))
                    this.addError(errorEvent);

                if (debug)
                {
                    System.out.println("[MSVmBSetValidator] [checkError] validate Path=\"" + path + "\" no Component xml found");
                }
            }
            if (!writersXmlFound)
            {
                this.setFailed(true);
                Object[] tokens = { path };
                TemplateEvent errorEvent = new TemplateEvent("NO_WRITERS_XML_TPLATE", tokens);
                if (!getErrors().contains(errorEvent))
                    this.addError(errorEvent);
                if (debug)
                {
                    System.out.println("[MSVmBSetValidator] [checkError] validate Path=\"" + path + "\" no writer xml found");
                }
            }
            // Reset so the next configuration directory starts with neither file seen.
            componentsXmlFound = false;
            writersXmlFound = false;
        }

    }

    private boolean isVssConfigDir(String path)
    {
        return MSVMManager.isVSSConfigXMLDir(path);
    }


}
