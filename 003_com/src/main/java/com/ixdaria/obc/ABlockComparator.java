package com.ixdaria.obc;

import java.util.Comparator;

/**
 * Compares ABlocks according to their key. With this comparator you put them in ascending order according to their key value.
 *
 */
class ABlockComparator implements Comparator {
    
    /**
     * Compares ABlocks according to their key
     *
     * @param o1 First object
     * @param o2 Second object to be compared to the first
     * 
     * @return return -1 if key of object 1 is less than that of object 2. And return 1 if key of object 1 is greater than that
     * of object 2. If they are equal then return 0
     */
    public final int compare( Object o1, Object o2 ) {
        if ( !(o1 instanceof Block) ) throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o1 is not an instance of ABlock" );
        if ( !(o2 instanceof Block) ) throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o2 is not an instance of ABlock" );
        if ( o1 == null ) throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o1 cannot be null" );
        if ( o2 == null ) throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o2 cannot be null" );

        Block block1 = (Block)o1;
        Block block2 = (Block)o2;

        long k1 = block1.getKey();
        long k2 = block2.getKey();

        if ( k1 == k2 ) {   // k1 == k2
            return ( 0 );
        } else if ( k1 < k2 ) {   // k1 < k2
            return ( -1 );
        } else {   // else k1 > k2
            return ( 1 );
        }
    }
    
}
