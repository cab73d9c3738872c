/*
 * Checks that each SQL Server database path in a backup set holds a full database file. hasNext
 * advances the base iterator and sets hasDbFile when the newest completed entry is such a file.
 * checkErrors then marks the set failed and records NO_DB_FILE_TPLATE when none was seen, and
 * clears the flag for the next path.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.encryptedio.FileBSetValidator;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.util.ArrayList;

public class MSSQLBSetValidator extends BaseBSetValidator
{
    /**
     * Shared between hasNext and checkErrors, and false again after every database path is
     * checked.
     */
    private boolean hasDbFile;

    public MSSQLBSetValidator(FileBSetValidator source)
    {
        super(source);
    }

    @Override
    public boolean hasNext()
    {
        boolean result = super.hasNext();
        if (isDbPath(this.getCurrentPath()))
        {
            ArrayList<FileEntry> entries = this.getEntries();
            if (entries != null && !entries.isEmpty())
            {
                // Only the last entry is examined, and directories or uncompleted files never
                // count.
                FileEntry entry = entries.get(entries.size() - 1);
                if (!entry.isDir() && entry.isCompleted())
                {
                    String fullPath = entry.getFullPath();
                    String fileName = com.ixdaria.afc.util.PathUtil.getFileName(fullPath);

                    if (SQLServerMgr.isFullDataBaseFile(fileName))
                    {
                        if (debug)
                        {
                            System.out.println("[MSSQLBSetValidator][hasNext] DB File Found");
                        }
                        hasDbFile = true;
                    }

                }
            }
        }
        return result;
    }

    @Override
    protected void checkErrors()
    {
        if (!shouldCheck())
        {
            return;
        }
        if (isDbPath(getCurrentPath()))
        {
            if (!hasDbFile)
            {
                this.setFailed(true);
                Object[] tokens = { this.getCurrentPath() };
                TemplateEvent errorEvent = new TemplateEvent("NO_DB_FILE_TPLATE", tokens);
                // An equal event already queued is not added again, so checking the same path
                // twice reports once.
                if (!getErrors().contains(errorEvent))
                    this.addError(errorEvent);
            }
            hasDbFile = false;
        }
    }

    private boolean isDbPath(String path)
    {
        return SQLServerMgr.isDataBasePath(path);
    }
}
