/*
 * Presents a list of BackupFileIterator2 instances as one sequence, draining each in list order
 * and skipping null slots, starting from the first non-null one. The superclass is built with null
 * arguments, so its own state goes unused and every call delegates to the current child.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;

public class ChainedFileIterator extends BackupFileIterator2
{
    private ArrayList iterators;

    private BackupFileIterator2 current;

    public ChainedFileIterator(ArrayList inIterators)
    {
        super(null, null, null);
        iterators = inIterators;

        Iterator itr = iterators.iterator();
        while(itr.hasNext())
        {
            BackupFileIterator2 currItr = (BackupFileIterator2)itr.next();
            if(currItr != null)
            {
                current = currItr;
                break;
            }
        }
    }

    @Override
    public boolean hasNext()
    {
        if(current == null)
            return false;

        if(current.hasNext())
            return true;

        // Once the current child is empty, the next non-null child after it becomes current and
        // the check recurses, so one call can skip several empty children.
        int currIdx = iterators.indexOf(current) + 1;
        for(int i = currIdx; i < iterators.size(); i++)
        {
            BackupFileIterator2 nextItr = (BackupFileIterator2)iterators.get(i);
            if(nextItr != null)
            {
                current = nextItr;
                return hasNext();
            }
        }

        return false;
    }

    @Override
    public Object next()
    {
        if(current == null)
            return null;

        // next never moves on to a later child, so callers must call hasNext first to cross from
        // one child to the next.
        return current.next();
    }

    @Override
    public void remove()
    {
        throw new RuntimeException("[BackupFileIterator.Combined.remove] This method should never be called");
    }
}
