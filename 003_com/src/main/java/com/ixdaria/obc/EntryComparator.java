/*
 * Orders BackupFile entries by path ascending, then breaks ties by current state, client id or
 * backup job; a null on either side counts as equal.
 */
package com.ixdaria.obc;

import java.util.Comparator;

/** 
 * This class provides the comparator for BackupFile.
 */ 

class EntryComparator implements Comparator
{
    public final int compare( Object o1, Object o2 )
    {
        if( o1 == null || o2 == null )
        {
            return 0;
        }

        BackupFile bf1 = (BackupFile) o1;
        BackupFile bf2 = (BackupFile) o2;

        String path1 = bf1.getDecodedPath(); 
        // An empty decoded path falls back to the client path, so such entries still sort by a
        // non-empty key.
        if( path1.length() == 0 )
        {
            path1 = bf1.getClientPath();
        }

        String path2 = bf2.getDecodedPath();
        if( path2.length() == 0 )
        {
            path2 = bf2.getClientPath();
        }

        int ret = path1.compareTo( path2 );
        if( ret != 0 )
        {
            return ret;
        }

        // Only when both are type zero: current entries sort before not-current ones, then
        // differing client ids sort in descending order.
        if( bf1.isTypeZero() && bf2.isTypeZero() )
        {
            if( bf1.isNotCurrent() && !bf2.isNotCurrent() )
            {
                return 1;
            }
            else if( !bf1.isNotCurrent() && bf2.isNotCurrent() )
            {
                return -1;
            }
            else if (!bf1.getClientId().equals( bf2.getClientId() ) )
            {
                return bf2.getClientId().compareTo( bf1.getClientId() );
            }
        }

        // The last tie-break compares backup jobs in reverse, so for equal paths job B sorts
        // before job A.
        return bf2.getBackupJob().compareTo( bf1.getBackupJob() );
    }
}
