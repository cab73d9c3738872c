package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.encryptedio.BackupFileIterator;
import com.ixdaria.encryptedio.BackupFileSystem;
import com.ixdaria.encryptedio.FileBSetValidator;
import com.ixdaria.encryptedio.FileEntry;

import java.util.ArrayList;

/**
 * Walks the backup files of a FileBSetValidator folder by folder. hasNext reads the next series
 * of one file; when that file lies in another folder than the last one, checkErrors is called for
 * the folder left, and once more for the last folder at the end. Errors found are collected and
 * fired by reportErrors.
 */
public class BaseBSetValidator extends BackupFileIterator
{
    protected static final boolean debug = DEBUG;

    private String currentPath = null;

    private boolean ended = false;

    public BaseBSetValidator(FileBSetValidator source)
    {
        super(source);
    }

    public boolean hasNext()
    {
        boolean result = super.hasNext();
        ArrayList<FileEntry> entries = getEntries();
        if (result && !entries.isEmpty())
        {
            String path = FileOps.getParent(entries.get(entries.size() - 1).getFullPath());
            if (currentPath != null && !currentPath.equals(path))
            {
                checkErrors();
            }
            currentPath = path;
        }
        return result;
    }

    /**
     * Called by hasNext at the end of the files: the last folder is checked once.
     */
    protected void onEnd()
    {
        if (!ended && currentPath != null)
        {
            ended = true;
            checkErrors();
        }
    }

    /**
     * Checks the folder of getCurrentPath when the walk leaves it; nothing here.
     */
    protected void checkErrors()
    {
    }

    /** Whether the source had any backup file to check. */
    protected boolean shouldCheck()
    {
        return hasMoreFiles();
    }

    /** The folder of the files read last; null before the first. */
    public String getCurrentPath()
    {
        return currentPath;
    }

    /** The series of the file read last, oldest first. */
    public ArrayList<FileEntry> getEntries()
    {
        return getPendingFiles();
    }

    public ArrayList<TemplateEvent> getErrors()
    {
        return getExtraItems();
    }

    public void addError(TemplateEvent error)
    {
        addItem(error);
    }

    public void setFailed(boolean failed)
    {
        setModified(failed);
    }

    public EventHandler getEventFirer()
    {
        return getEventSource();
    }

    public BackupFileSystem getBackupSet()
    {
        return getFileSystem();
    }

    public void reportErrors()
    {
        ArrayList<TemplateEvent> errors = getErrors();
        for (TemplateEvent error : errors)
        {
            getEventFirer().fireErrorEvent(error);
        }
    }
}
