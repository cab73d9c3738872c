package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

public final class BackupFileNameComparator implements Comparator
{
    private boolean  ascending = true;
    
    
    /**
     * Create comparator that sorts in ascending order.
     */
    public BackupFileNameComparator()
    {
        this(true);
    }
    
    /**
     * Create comparator with the specified search order.
     * 
     * @param isAscending
     *            Indicates whether the data will be sorted in ascending order.
     */
    public BackupFileNameComparator(boolean isAscending)
    {
        ascending = isAscending;
    }
    
    /**
     * Check whether the file type code is one of 3 to 8. In descending order every type
     * qualifies.
     * 
     * @param bf
     *            BackupFile object.
     * @return true if the file type is in range.
     */
    private final boolean isTypeInRange(BackupFile bf)
    {
        // Only in ascending mode does the date count for types outside 3 to 8.
        if (ascending)
            return bf.typeCode == 3 || bf.typeCode == 4
                || bf.typeCode == 5 || bf.typeCode == 6
                || bf.typeCode == 7 || bf.typeCode == 8;
        else
            return true;
    }
    
    /**
     * Computes a hash code for the given BackupFile object.
     * <p>
     * This method also takes the "ascending" field value into consideration.
     */
    public int computeHash(BackupFile bf)
    {
    	// dateTime is mixed in only for in-range types other than type 0, matching compare, which
    	// treats same path and type 0 or a type outside the range as equal whatever the date.
    	boolean isRange = bf.typeCode != 0 && isTypeInRange(bf);

        return (bf.getKey() == null ? 0 : bf.getKey().hashCode()) ^ (bf.typeCode) ^ (isRange ? (int) bf.timestamp : 0);
    }
    
    /**
     * Compares its two BackupFile objects for order. Returns a negative integer, zero, or a positive
     * integer as the first object is less than, equal to, or greater than the second.
     * 
     * @param o1
     *            the first object to be compared.
     * @param o2
     *            the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first object is less than, equal
     *         to, or greater than the second.
     */
    public int compare(Object o1, Object o2)
    {
		if (o1 == null || o2 == null)
			return 0;
	    
	    if (!(o1 instanceof BackupFile))
			return 0;

	    if (!(o2 instanceof BackupFile))
			return 0;
		
		BackupFile bfo1 = (BackupFile) o1;
		BackupFile bfo2 = (BackupFile) o2;
		
		String fPath1 = bfo1.getFullPath();
		String fPath2 = bfo2.getFullPath();
		if (fPath1 == null)
			fPath1 = "";
		if (fPath2 == null)
			fPath2 = "";

        int pathCmp = fPath1.compareTo(fPath2);
        byte o1t = bfo1.typeCode;
        byte o2t = bfo2.typeCode;
        long o1d = bfo1.timestamp;
        long o2d = bfo2.timestamp;

        // o1 and o2 must not both be min/max DateTime
		boolean o1isMax = (o1d == 19700100999999L || o1d == Long.MAX_VALUE);
		boolean o2isMax = (o2d == 19700100999999L || o2d == Long.MAX_VALUE);

		// Checked before paths, so this throws even for different paths.
		if (o1isMax && o2isMax)
		{
			throw new RuntimeException("[BFS.BackupFileComparator] Both o1 and o2 are min/max values. o1=" + bfo1.toString() + " o2=" + bfo2.toString());
		}

        boolean bSameKey = (o1t == o2t) && (pathCmp == 0);        

        if(bSameKey == true) 
        {
        	// For type 0 with the same path, only the special dateTime values decide order. Any
        	// other pair is equal.
        	if(o1t == 0)
        	{
        		if(o1d == 19700100999999L)
        		{
        			//o1 is min dateTime, correct to less than
        			return -1;
        		}
        		if(o2d == Long.MAX_VALUE)
        		{
        			//o2 is max dateTime, correct to less than
        			return -1;
        		}
        		if(o1d == Long.MAX_VALUE)
        		{
        			//o1 is max dateTime, correct to greater than
        			return 1;
        		}
        		if(o2d == 19700100999999L)
        		{
        			//o2 is min dateTime, correct to greater than
        			return 1;
        		}
        		return 0;
        	}
        	if(!isTypeInRange(bfo1))
			{
				//When dateTime is not in range 
				return 0;
			}
			if(o1d == o2d)
			{
				//When dateTime is in range and also same
				return 0; 
			}
		}

        // Both typed: path first. Then, ascending only, types 1, 2 and 8 come first in that order.
        // Then backup job, reversed when descending, then type code.
        if (o1t != 0 && o2t != 0)
        {
            if (pathCmp != 0)
                return pathCmp;

            if (ascending && o1t != o2t)
            {
                if (o1t == 1)
                    return -1;
                if (o2t == 1)
                    return 1;

                if (o1t == 2)
                    return -1;
                if (o2t == 2)
                    return 1;
                
                if (o1t == 8)
                    return -1;
                if (o2t == 8)
                    return 1;
            }
            
            String bj1 = bfo1.getBackupJob();
            String bj2 = bfo2.getBackupJob();
            int bjCmp = ascending ? bj1.compareTo(bj2) : bj2.compareTo(bj1);
            if (bjCmp != 0)
                return bjCmp;

            if (o1t != o2t)
                return (o1t < o2t) ? -1 : 1;
            return (o1d < o2d) ? -1 : 1;
        }

        // A type-0 entry sorts before any typed entry whatever the path. Two type-0 entries sort
        // by path.
        if (o2t != 0)
            return -1;

        if (o1t != 0)
            return 1;

        return pathCmp;
    }
}
