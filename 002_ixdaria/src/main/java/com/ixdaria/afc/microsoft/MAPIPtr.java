/*
 * Holds a MAPI reference as a long; release passes it to MAPIExMessageBackupManager.release, and
 * toString prints it in decimal.
 */
package com.ixdaria.afc.microsoft;

public class MAPIPtr
{
    private long ref = 0;

    public MAPIPtr(long ref)
    {
        this.ref = ref;
    }
    
    public long getRef()
    {
        return ref;
    }
    
    public void setRef(long ref)
    {
        this.ref = ref;
    }
    
    public void release()
    {
        MAPIExMessageBackupManager.release(ref);
    }

    @Override
    public String toString()
    {
        return new Long(ref).toString();
    }
}
