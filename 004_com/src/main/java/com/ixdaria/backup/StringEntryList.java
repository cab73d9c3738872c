/*
 * Vector of DateEntry objects made from strings, whose contains matches only DateEntry arguments,
 * compared by equals.
 */
package com.ixdaria.backup;

import java.util.Vector;

public class StringEntryList extends Vector
{

    public StringEntryList(int aSz, int aIncr)
    {
        super(aSz, aIncr);
    }

    public final void addEntry(String aFile)
    {
        addElement(new DateEntry(aFile));
    }

    public final boolean contains(Object aObject)
    {
        // Null or non-DateEntry arguments return false without scanning, so a plain string is
        // never found.
        if (aObject == null) return false;
        if (!(aObject instanceof DateEntry)) return false;

        for (int i = 0; i < size(); i++)
        {
            if (aObject.equals((DateEntry) get(i)))
            {
                return true;
            }
        }
        return false;
    }
}
