/*
 * Mutable holder for a low and a high long value plus a count.
 */
package com.ixdaria.obc;

public class Bounds
{   
   public long low;
   public long high;
   public long count;
   
   public final long getLow()  { return low;  }
   public final long getHigh() { return high; }
}
