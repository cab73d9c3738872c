/*
 * Chains several BackupFileIterator instances into one sequence, skipping null entries in the
 * list. The constructor picks the first non-null iterator. hasNext drains it and then moves on by
 * list position to the next non-null one, and next delegates to whichever is current.
 */
package com.ixdaria.vmhost;

import java.util.ArrayList;
import java.util.Iterator;

public class BackupFileIterators extends BackupFileIterator
{
    private ArrayList iterators;
    private BackupFileIterator currentIterator;
    
    public BackupFileIterators(ArrayList itrs)
    {
        // Base state stays null because hasNext, next and remove are all overridden here.
        super(null, null, null);
        iterators = itrs;
        
        for (Iterator itr = iterators.iterator(); itr.hasNext();)
        {
            BackupFileIterator tbfi = (BackupFileIterator) itr.next();
            if(tbfi!=null)
            {
                currentIterator = tbfi;
                break;
            }
        }
    }
    
    @Override
    public boolean hasNext()
    {
        // Null when the list was empty or held only nulls.
        if(currentIterator == null)
            return false;
        
        try
        {
            if (currentIterator.hasNext())
                return true;

            // The position is looked up again on each advance rather than stored; indexOf matches
            // by equals.
            int currentIndex=iterators.indexOf(currentIterator);
            int next = currentIndex + 1;
            for(int i=next;i<iterators.size();i++)
            {
                BackupFileIterator tbfi = (BackupFileIterator) iterators.get(i);
                
                if(tbfi!=null)
                {
                    currentIterator = tbfi;
                    // Recursing lets a freshly chosen iterator that is already empty fall through
                    // to the one after it.
                    return hasNext();
                }
            }
                
            return false;
        }
        catch(Throwable t)
        {
            String s = "[BackupFileIterator.Combined.hasNext] Throwable=" + t.getMessage() + ". " + this
                .toString();
            throw new RuntimeException(s, t);
        }
    }
    
    @Override
    public Object next()
    {
        if(currentIterator == null)
            return null;

        // Relies on hasNext having moved to an iterator that still has a match; otherwise the
        // current one returns null.
        return currentIterator.next();
    }
    
    @Override
    public void remove()
    {
        throw new RuntimeException("[BackupFileIterator.Combined.remove] This method should never be called");
    }
    
    @Override
    public String toString()
    {
        return "[BackupFileIterator.Combined.toString] bfCurrentItr=" + currentIterator;
    }
}
