/*
 * Wraps an iterator of BackupFileEntry objects and yields only entries that report themselves
 * valid and pass the optional filter. hasNext looks ahead and holds one accepted entry in
 * nextFile. next hands that entry out, clears the slot, and stamps the entry with the source's
 * home path and file store, plus its original path. Both methods throw a RuntimeException once the
 * source reports itself invalid.
 */
package com.ixdaria.backup;

import java.util.Iterator;

public class BackupFileIterator2 implements Iterator
{
    private Iterator fileIterator;

    private BackupSetIndex backupSource;

    private BackupFileFilter fileFilter;

    /**
     * nextFile is the look-ahead slot that hasNext fills. While it is non-null, one accepted entry
     * is waiting, so repeated hasNext calls consume no more input.
     */
    private BackupFileEntry nextFile = null, currentFile = null;

    private boolean exhausted = false;

    public BackupFileIterator2(Iterator inFileIterator, BackupSetIndex inBackupSource, BackupFileFilter inFileFilter)
    {
        fileIterator = inFileIterator;
        backupSource = inBackupSource;
        fileFilter = inFileFilter;
    }

    public boolean hasNext()
    {
        if((backupSource != null) && backupSource.isInvalid())
            throw new RuntimeException("[BackupFileIterator.hasNext]" + backupSource.toString() + " is invalid");

        if(nextFile != null)
            return(true);

        while(!exhausted)
        {
            BackupFileEntry nextFileCandidate;

            try
            {
                if(!fileIterator.hasNext())
                    return(false);
                nextFileCandidate = (BackupFileEntry)fileIterator.next();
            }
            catch(Throwable t)
            {
                // Any failure from the underlying iterator, including a ClassCastException on an
                // element that is not an entry, marks the source index as corrupted before the
                // error is rethrown wrapped.
                if(backupSource != null)
                {
                    backupSource.markIndexCorrupted("[BackupFileIterator.hasNext]");
                }

                throw new RuntimeException("[BackupFileIterator.hasNext]", t);
            }

            // A rejected candidate is dropped and the loop pulls the next one. A null filter
            // accepts every valid entry.
            if(nextFileCandidate.isValid() && (fileFilter == null || fileFilter.accepts(nextFileCandidate)))
            {
                nextFile = nextFileCandidate;
                return(true);
            }
        }

        return(false);
    }

    /**
     * If source is backup set index, then set backup set home and file store
     */
    public Object next()
    {
        if((backupSource != null) && backupSource.isInvalid())
            throw new RuntimeException("[BackupFileIterator.next]" + backupSource.toString() + " is invalid");

        // When nothing remains, the method returns null instead of throwing
        // NoSuchElementException.
        if(hasNext())
        {
            currentFile = nextFile;
            nextFile = null;

            if(backupSource != null)
            {
                currentFile.setBackupSetHome(backupSource.getBackupSetHome().getPath());
                currentFile.setFileStore(backupSource.getFileStore());
            }

            currentFile.setOriginalPath(currentFile.getFullPath());

            return(currentFile);
        }
        else
            return(null);
    }

    public void remove()
    {
        fileIterator.remove();
    }
}
