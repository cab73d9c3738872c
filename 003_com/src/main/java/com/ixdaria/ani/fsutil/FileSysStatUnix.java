/*
 * Immutable holder for eleven long values that the native getFileSysStat methods of the Unix-like
 * stat classes return for a path; it has only a constructor and getters. Those callers multiply
 * getlbAvail by getlfrSize for free bytes and getlblocks by getlfrSize for total bytes.
 */
package com.ixdaria.ani.fsutil;

public class FileSysStatUnix {

   private long lbSize;
   private long lfrSize;
   private long lblocks;
   private long lbFree;
   private long lbAvail;
   private long lFiles;
   private long lfFree;
   private long lfAvail;
   private long lfsid;
   private long lfFlag;
   private long lfNameMax;

   public FileSysStatUnix(long lbSize, long lfrSize, long lblocks, long lbFree, long lbAvail, long lFiles,
                          long lfFree, long lfAvail, long lfsid, long lfFlag, long lfNameMax)
   {
      this.lbSize = lbSize;
      // A zero lfrSize falls back to lbSize, so those products don't drop to zero when only
      // lfrSize is absent; for example lbSize 4096 with lfrSize 0 makes getlfrSize return 4096.
      if (lfrSize == 0)
      {
         this.lfrSize = lbSize;
      }
      else
      {
         this.lfrSize = lfrSize;
      }
      this.lblocks = lblocks;
      this.lbFree = lbFree;
      this.lbAvail = lbAvail;
      this.lFiles = lFiles;
      this.lfFree = lfFree;
      this.lfAvail = lfAvail;
      this.lfsid = lfsid;
      this.lfFlag = lfFlag;
      this.lfNameMax = lfNameMax;
   }

   public final long getlbSize()
   {
      return lbSize;
   }

   public final long getlfrSize()
   {
      return lfrSize;
   }

   public final long getlblocks()
   {
      return lblocks;
   }

   public final long getlbFree()
   {
      return lbFree;
   }

   public final long getlbAvail()
   {
      return lbAvail;
   }

   public final long getlFiles()
   {
      return lFiles;
   }

   public final long getlfFree()
   {
      return lfFree;
   }

   public final long getlfAvail()
   {
      return lfAvail;
   }

   public final long getlfsid()
   {
      return lfsid;
   }

   public final long getlfFlag()
   {
      return lfFlag;
   }

   public final long getlfNameMax()
   {
      return lfNameMax;
   }
}
