/*
 * Presents a list of BackupFileIterator objects as one iteration, running through each non-null
 * iterator in list order.
 */
package com.ixdaria.obc;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Encapsulates and combines multiple iterators into one 
 */
public class CombinedBackupFileIterator extends BackupFileIterator
{
    private ArrayList iterators;
    /**
     * The iterator being drained; it stays null when the list is empty or holds only nulls, so
     * hasNext is false from the start.
     */
    private BackupFileIterator currentIterator;

    public CombinedBackupFileIterator(ArrayList iterators)
    {
        super(null, null, null);
        this.iterators = iterators;
        for (Iterator i = iterators.iterator(); i.hasNext();)
        {
            BackupFileIterator iter = (BackupFileIterator)i.next();
            if (iter != null)
            {
                currentIterator = iter;
                break;
            }
        }
    }

    public final boolean hasNext()
    {
        if (currentIterator == null)
        {
            return false;
        }

        if (currentIterator.hasNext())
        {
            return true;
        }
        else
        {
            // When the current iterator is spent, the search resumes after its position, found
            // with indexOf, and skips null entries; the recursive call re-checks the new iterator,
            // so empty iterators are passed over as well.
            int nextIdx = iterators.indexOf(currentIterator) + 1;
            for (int i = nextIdx; i < iterators.size(); ++i)
            {
                BackupFileIterator bfi = (BackupFileIterator)iterators.get(i);
                if (bfi != null)
                {
                    currentIterator = bfi;
                    return hasNext();
                }
            }
            return false;
        }
    }

    /**
     * next does not move to the following iterator by itself, so callers must call hasNext before
     * each next to cross from one list entry to the next.
     */
    public final Object next()
    {
        if (currentIterator == null)
        {
            return null;
        }
        else
        {
            return currentIterator.next();
        }
    }

    public final void remove()
    {
        throw new RuntimeException("[BackupFileIterator.Combined.remove] This method should never be called");
    }
}
