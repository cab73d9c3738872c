/*
 * Result of one untar run: a success flag, the number of entries seen, and any thrown exception.
 */
package com.ixdaria.backup;

public class UntarStatus
{
     public boolean allOk;
     public long entryCount;
     public Exception error;
     
     public UntarStatus()
     {
          this.allOk = true;
          this.entryCount = 0;
          this.error = null;
     }
}
