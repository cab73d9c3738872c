/*
 * Orders BackupFileEntry objects; BackupFileSetValidator uses it to sort each same-path group.
 * Type 0 entries come before all others. Among non-zero types, path order decides first. In
 * by-name mode types 1, 2 and 8 then lead. Next comes job name, ascending by name or descending
 * otherwise, then type, then timestamp. Null or non-entry arguments compare as 0.
 */
package com.ixdaria.backup;

import java.util.Comparator;

public final class BackupFileComparator
    implements Comparator
{
    /**
     * When false, job names sort in reverse and every type is told apart by timestamp.
     */
    private boolean byName = true;

    public BackupFileComparator()
    {
    	this(true);
    }

    public BackupFileComparator(boolean byName)
    {
    	this.byName = byName;
    }

    /*
     * When ordering by name, only entry types 3 to 8 are told apart by their timestamp.
     */
    private final boolean usesTimestamp(BackupFileEntry elem)
    {
    	if (byName) {
    		return (elem.type == 3) || 
			(elem.type == 4) || 
			(elem.type == 5) || 
			(elem.type == 6) || 
			(elem.type == 7) || 
			(elem.type == 8);
    	} else {
    		return true;
    	}
    }

    /**
     * XORs the path hash (0 for a null path), the type and, where usesTimestamp holds, the low 32
     * bits of the timestamp.
     */
    public int hashOf(BackupFileEntry entry) {
    	boolean flag1 = usesTimestamp(entry);
        return ((entry.path == null) ? 0 : entry.path.hashCode()) ^ entry.type ^ (flag1
						 ? (int)entry.timestamp
						 : 0);
    }

    public int compare(Object o1, Object o2)
    {
    	if ((o1 == null) || (o2 == null)) {
    		return 0;
    	} else {
    		if ((o1 instanceof BackupFileEntry) == false) {
    			return 0;
    		} else if ((o2 instanceof BackupFileEntry) == false) {
    			return 0;
    		} else {    	
    			BackupFileEntry bfe1 = (BackupFileEntry) o1;
    			BackupFileEntry bfe2 = (BackupFileEntry) o2;
	    		String path1 = bfe1.getFullPath();
	    		String path2 = bfe2.getFullPath();
	
	    		if (path1 == null) path1 = "";
	    		if (path2 == null) path2 = "";
	
	            int pathCompare = path1.compareTo(path2);
	    		int type1 = bfe1.type;
	    		int type2 = bfe2.type;
	    		long utime1 = bfe1.timestamp;
	    		long utime2 = bfe2.timestamp;
	            boolean min1 = utime1 == 19700100999999L;
	            boolean max1 = utime1 == Long.MAX_VALUE;
	            boolean min2 = utime2 == 19700100999999L;
	            boolean max2 = utime2 == Long.MAX_VALUE;
	
	    		// Two sentinel timestamps, either the min constant or Long.MAX_VALUE, cannot be
	    		// ordered against each other, so this throws instead of returning.
	    		if ((min1 || max1) && (min2 || max2)) {
	    			throw new RuntimeException("[BFS.BackupFileComparator] Both o1 and o2 " +
	    					"are min/max values. o1=" + bfe1.toString() + 
	    					" o2=" + bfe2.toString());
	    		}
	    		
	            // With equal type and path, type 0 is ordered by its sentinels alone. Other types
	            // tie unless timestamps are in use and differ, and then control falls through to
	            // the ordering below.
	            boolean pathDateSame = type1 == type2 && pathCompare == 0;
				
	    		if (pathDateSame) {
	    			if (type1 == 0) {
	    				// type 0 entries order min timestamps first and max timestamps last
	    				if (min1) {
	    					return -1;
	    				} else if (max2) {
	    					return -1;
	    				} else if (max1) {
	    					return 1;
	    				} else if (min2) {
	    					return 1;
	    				}
	    				return 0;
	    			}

	    			if (!usesTimestamp(bfe1)) {
	    				return 0;
	    			}
	    			if (utime1 == utime2) {
	    				return 0;
	    			}
                }
	
	    		if ((type1 != 0) && (type2 != 0)) {
	    			if (pathCompare != 0) {
		    			return pathCompare;    			
	    			}
	    			
				    // Example: same path, types 2 and 5 in by-name mode give -1, because type 2 is
				    // tested before the other types.
				    if (byName && type1 != type2) {
				        if (type1 == 1) {
				            return -1;
				        } else if (type2 == 1) {
				            return 1;
				        } else if (type1 == 2) {
				            return -1;
				        } else if (type2 == 2) {
				            return 1;
				        } else if (type1 == 8) {
				            return -1;
				        } else if (type2 == 8) {
				            return 1;
				        }
				    }
				    
				    String job1 = bfe1.getJobName();
				    String job2 = bfe2.getJobName();
				    int compareResult;

				    if (byName) {
				        compareResult = job1.compareTo(job2);
				    } else {
				        compareResult = job2.compareTo(job1);
				    }

				    if (compareResult != 0)
				    {
						return compareResult;
				    }
				    if (type1 != type2)
				        return (type1 < type2) ? -1 : 1;
				    // Reached only with equal path, job and type, so the timestamps differ here
				    // and the older one sorts first.
				    return (utime1 < utime2) ? -1 : 1;
				}

	    		// type 0 entries sort before all others
				if (type2 != 0) {
					return -1;
				} else if (type1 != 0) {
					return 1;
				}
				// Both entries are type 0 with different paths here, so path order alone decides.
				return pathCompare;
    		}
    	}
    }
}
