/*
 * Stores rows under ByteKeys either in an in-memory TreeMap ordered by keyComparator or in a
 * disk-backed BackupEngine over a name.bdb file, and moves all rows between the two when row
 * counts cross the configured thresholds. Writes go to whichever store is active; in disk mode
 * put, replace and remove also keep the TableCache in step, and put and remove then call
 * switchStorage(false). Reads try the TableCache through indexLookup and fall back to a
 * RowIterator scan bounded by the key on both ends. Most operations call open() to stamp
 * lastAccessTime, which isEmpty() and close() read.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Memory mode is exactly memoryMap != null, and in that mode storage is null except during the
 * move to disk inside switchStorage; disk mode has storage set and memoryMap null. The dirty flag
 * records writes since the last disk commit, and closed is set by sync() and closeWithoutCommit().
 */
public class BdbIndex
  implements IndexStore, AftDebugFlags
{
  public static final String nullChar = new String(new byte[] { 0 });
  /**
   * Stamped by open(); isEmpty() compares it against a 120000 ms window and close() hands it to
   * storage.setTimeout().
   */
  private long lastAccessTime = System.currentTimeMillis();
  private boolean closed = false;
  /**
   * Set by put, replace and remove even when they fail, and cleared after a disk commit in
   * compact() or by sync(); while it is false compact() does no work.
   */
  private boolean dirty = false;
  private BackupEngine storage;
  private Class keyClass;
  private Class valueClass;
  private File dataFile;
  private String name;
  private String path;
  private FileStore fileManager;
  private TableCache indexManager;
  /**
   * Non-null exactly while rows live in memory; isInMemory() tests this field.
   */
  private TreeMap memoryMap;
  /**
   * Thresholds for switchStorage: more than maxMemoryRows rows in memory moves the table to disk,
   * fewer than minMemoryRows on disk moves it to memory. When either configured value is not
   * positive they become Integer.MAX_VALUE and Integer.MIN_VALUE, which no int count can cross, so
   * no switch is ever triggered.
   */
  private int maxMemoryRows;
  private int minMemoryRows;
  private String accessMode;
  private int blockSize;
  private int maxKeys;
  private int treeOrder;
  private int cacheSize;
  private byte version;
  private short rowSize;
  private boolean compressed;
  /**
   * Shared by every instance to order keys in the in-memory TreeMaps, so memory-mode iteration
   * follows this comparator's order.
   */
  private static final Comparator keyComparator = new IKeyComparator();
  
  /**
   * Delegates with Integer.MAX_VALUE and Integer.MIN_VALUE as the row thresholds; because the
   * minimum is not positive the table starts on disk and switchStorage never moves it to memory.
   */
  public BdbIndex(FileStore paramFileStore, File paramFile, String paramString1, Class paramClass1, Class paramClass2, boolean paramBoolean1, boolean paramBoolean2, String paramString2, int paramInt1, int paramInt2, short paramShort, int paramInt3, byte paramByte, int paramInt4, int paramInt5)
  {
    this(paramFileStore, paramFile, paramString1, paramClass1, paramClass2, paramBoolean1, paramBoolean2, paramString2, paramInt1, paramInt2, paramShort, paramInt3, paramByte, paramInt4, paramInt5, Integer.MAX_VALUE, Integer.MIN_VALUE);
  }
  
  /**
   * Builds the file layout, checks the lock file, then either starts a fresh table (in memory when
   * both thresholds are positive, else on disk) or opens the existing .bdb on disk and lets
   * switchStorage pull it into memory if it holds fewer than minMemoryRows rows. Any failure
   * leaves through sneakyThrow.
   */
  public BdbIndex(FileStore paramFileStore, File paramFile, String paramString1, Class paramClass1, Class paramClass2, boolean paramBoolean1, boolean paramBoolean2, String paramString2, int paramInt1, int paramInt2, short paramShort, int paramInt3, byte paramByte, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    try
    {
      try
      {
        this.fileManager = paramFileStore;
        this.name = paramString1;
        // The data file is dir/name.bdb; its absolute path becomes path, used in logs and returned
        // by getKey().
        this.dataFile = new File(paramFile, new StringBuffer().append(paramString1).append(".bdb").toString());
        this.path = this.dataFile.getAbsolutePath();
        this.indexManager = new TableCache(paramInt2, this);
        this.keyClass = paramClass1;
        this.valueClass = paramClass2;
        this.accessMode = paramString2;
        this.blockSize = paramInt1;
        this.maxKeys = paramInt3;
        this.treeOrder = paramInt4;
        this.cacheSize = paramInt5;
        this.version = paramByte;
        this.rowSize = paramShort;
        this.compressed = paramBoolean2;
        File localFile1 = new File(paramFile, new StringBuffer().append(paramString1).append(".oft").toString());
        File localFile2 = new File(paramFile, new StringBuffer().append(paramString1).append(".idx").toString());
        // The .oft and .idx files are removed only as a pair; if just one of them exists, both are
        // left in place.
        if ((localFile1.exists()) && (localFile2.exists()))
        {
          localFile1.delete();
          localFile2.delete();
        }
        File localFile3 = BlockOwner.getLockFile(this.dataFile);
        if (localFile3.exists())
        {
          String str1;
          String str2;
          // a lock file touched within the last two minutes means another instance still holds the table
          if ((this.dataFile.exists()) && (localFile3.lastModified() > System.currentTimeMillis() - 120000L))
          {
            str1 = "[BlockDB.init] Access to ''{0}'' denied because ''{1}'' is still active";
            str2 = MessageFormat.format("[BlockDB.init] Access to ''{0}'' denied because ''{1}'' is still active", new String[] { this.dataFile.getAbsolutePath(), localFile3.getAbsolutePath() });
            throw new OpenIndexException(str2);
          }
          // Reached when the lock is at least two minutes old or the data file is missing; the
          // stale lock is removed and opening continues.
          localFile3.delete();
        }
        // Both thresholds must be positive to enable switching. If the maximum is below the
        // minimum it is raised to eight times the minimum, e.g. max 50 and min 100 give max 800,
        // so a table that just moved to memory below 100 rows does not move back to disk until it
        // exceeds 800 rows.
        if ((paramInt6 > 0) && (paramInt7 > 0))
        {
          if (paramInt6 < paramInt7) {
            paramInt6 = paramInt7 << 3;
          }
          this.maxMemoryRows = paramInt6;
          this.minMemoryRows = paramInt7;
        }
        else
        {
          this.maxMemoryRows = Integer.MAX_VALUE;
          this.minMemoryRows = Integer.MIN_VALUE;
        }
        // A new table is built when the caller asks for it or no data file exists; any existing
        // data file is deleted first, so its rows are lost.
        if ((paramBoolean1) || (!this.dataFile.exists()))
        {
          if (this.dataFile.exists()) {
            this.dataFile.delete();
          }
          if (BlockDBFlags.change)
          {
            String str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.init][").append(this.path).append("]").append(" Creating new table ...").toString();
            System.out.println(str2);
          }
          // paramInt6 may have been raised above but stays positive, so this is the same threshold
          // test as before.
          if ((paramInt6 > 0) && (paramInt7 > 0)) {
            this.memoryMap = new TreeMap(keyComparator);
          } else {
            this.storage = createStorage();
          }
        }
        else
        {
          if (BlockDBFlags.change)
          {
            String str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.init][").append(this.path).append("]").append(" Opening existing table ...").toString();
            System.out.println(str2);
          }
          this.memoryMap = null;
          // An existing file is opened on disk first; this DiskStorage constructor takes no
          // compression flag, unlike createStorage().
          this.storage = new DiskStorage(paramFileStore, this.dataFile, paramString2, paramInt1, paramInt3, paramByte, paramShort, paramClass1, paramClass2, paramInt4, paramInt5);
          // Loads the table into memory when the disk row count is already below minMemoryRows;
          // switchStorage calls iterateAll(), which relies on the fields set above.
          switchStorage(false);
        }
      }
      catch (OpenIndexException localOpenIndexException)
      {
        // Rewrapped in its own type so the lock refusal above still reaches callers as an
        // OpenIndexException, apart from other errors wrapped as BackupException below.
        throw new OpenIndexException("[BlockDB.init]  Error initializing bptree", localOpenIndexException);
      }
      catch (Exception localException)
      {
        BackupException localBackupException = new BackupException("[BlockDB.init] Error initializing bptree", localException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
    }
    catch (Throwable localThrowable)
    {
      // sneakyThrow lets checked exceptions leave a constructor that declares none.
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Opens dir/name with fixed settings: no FileStore (so flush() deletes the file directly),
   * access mode "rw", blockSize 128, a TableCache sized 128, rowSize 64, maxKeys 18, version 7,
   * treeOrder 8 and cacheSize 8, plus the disk-only thresholds of the shorter constructor.
   */
  public static final BdbIndex openTable(File paramFile, String paramString, Class paramClass1, Class paramClass2, boolean paramBoolean1, boolean paramBoolean2)
  {
    return new BdbIndex(null, paramFile, paramString, paramClass1, paramClass2, paramBoolean1, paramBoolean2, "rw", 128, 128, (short)64, 18, (byte)7, 8, 8);
  }
  
  /**
   * Scans with a null lower bound and BackupEngine.defaultEngine as the upper bound, keeping rows
   * equal to that bound.
   */
  public final synchronized Iterator iterateAll()
  {
    if (BlockDBFlags.info)
    {
      String str = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.iterator][").append(this.path).append("]").append(" Iterating all rows in table ...").toString();
      System.out.println(str);
    }
    open();
    return iterate(null, BackupEngine.defaultEngine, false);
  }
  
  /**
   * Returns a new RowIterator over this index between the two keys; the flag, logged as
   * bExcludeSameMaxKey, is passed through unchanged.
   */
  public final synchronized Iterator iterate(ByteKey paramByteKey1, ByteKey paramByteKey2, boolean paramBoolean)
  {
    if (BlockDBFlags.info)
    {
      String str1 = paramByteKey1 == null ? "null" : paramByteKey1.toString();
      String str2 = paramByteKey2 == null ? "null" : paramByteKey2.toString();
      String str3 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.list][").append(this.path).append("]").append(" ikyMin='").append(str1).append("'").append(" ikyMax='").append(str2).append("'").append(" bExcludeSameMaxKey='").append(paramBoolean).append("'").toString();
      System.out.println(str3);
    }
    open();
    return new RowIterator(this, paramByteKey1, paramByteKey2, paramBoolean);
  }
  
  /**
   * The cached index iterator is used only when it is non-null and has a row. Otherwise this is a
   * range scan bounded to the key itself on both ends. get() and containsKey() rely on it.
   */
  public final synchronized Iterator seekIterator(ByteKey paramByteKey)
  {
    open();
    Iterator localIterator = indexLookup(paramByteKey);
    return null == localIterator ? iterate(paramByteKey, paramByteKey, false) : localIterator.hasNext() ? localIterator : iterate(paramByteKey, paramByteKey, false);
  }
  
  /**
   * Returns the first row the TableCache yields for the key, else the first row of a key-to-key
   * scan, else null; when several rows share the key only one is returned.
   */
  public final synchronized Row get(ByteKey paramByteKey)
  {
    open();
    Iterator localIterator1 = indexLookup(paramByteKey);
    if ((localIterator1 != null) && (localIterator1.hasNext())) {
      return (Row)localIterator1.next();
    }
    Iterator localIterator2 = iterate(paramByteKey, paramByteKey, false);
    return localIterator2.hasNext() ? (Row)localIterator2.next() : null;
  }
  
  /**
   * Reports whether seekIterator finds at least one row; a failure is logged and rethrown as
   * BackupException, and the timing line in finally runs on both paths.
   */
  public final synchronized boolean containsKey(ByteKey paramByteKey)
  {
    try
    {
      String str1;
      String str2;
      if (BlockDBFlags.info)
      {
        str1 = null == paramByteKey ? "ibptkey==null" : paramByteKey.toString();
        str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.containsKey][").append(this.path).append("]").append(str1).append("'").toString();
        System.out.print(str2);
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        boolean bool = seekIterator(paramByteKey).hasNext();
        if (BlockDBFlags.info)
        {
          str2 = new StringBuffer().append(" bContainKey='").append(bool).append("'").toString();
          System.out.println(str2);
        }
        return bool;
      }
      catch (Exception localException)
      {
        str1 = "[BlockDB.containsKey] Error in running containsKey. IKey=({0})";
        str2 = MessageFormat.format("[BlockDB.containsKey] Error in running containsKey. IKey=({0})", new String[] { paramByteKey.toString() });
        BackupException localBackupException = new BackupException(str2, localException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      finally
      {
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str3 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.containsKey][").append(this.path).append("]").append(paramByteKey).append("' (").append(l2).append("ms used)").toString();
          System.out.println(str3);
        }
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Stores the row under the key in the active store. In memory a row under an equal key (by
   * keyComparator) is replaced; on disk with the TableCache running, an existing record's input is
   * copied onto the new row, which goes to storage.addListener, while an absent key falls through
   * to setRecord. The table may then switch stores.
   */
  public final synchronized void put(ByteKey paramByteKey, Row paramRow)
  {
    try
    {
      String str1;
      String str2;
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        str1 = null == paramByteKey ? "ibptkey==null" : paramByteKey.toString();
        str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.insert][").append(this.path).append("]").append(" Inserting '").append(str1).append("' ...").toString();
        System.out.print(str2);
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        if (isInMemory())
        {
          this.memoryMap.put(paramByteKey, paramRow);
          // Stamps the key onto the row so remove() and replace() can later find it through
          // getOutput().
          paramRow.setOutput(paramByteKey);
        }
        else
        {
          if (hasIndex())
          {
            try
            {
              if (false) {
                throw (KeyNotFoundException)null;
              }
              // getRecord throws KeyNotFoundException for an absent key, which selects the insert
              // path in the catch below.
              Row localRow = this.storage.getRecord(paramByteKey).getRow();
              paramRow.setOutput(paramByteKey);
              paramRow.setInput(localRow.getInput());
              this.storage.addListener(paramRow);
            }
            catch (KeyNotFoundException localKeyNotFoundException)
            {
              this.storage.setRecord(paramByteKey, paramRow);
            }
          }
          else {
            this.storage.setRecord(paramByteKey, paramRow);
          }
          // putRow's result is only logged, as the row count for this key.
          int i = 0;
          if (hasIndex()) {
            i = this.indexManager.putRow(paramByteKey, paramRow);
          }
          if (BlockDBFlags.change)
          {
            str2 = new StringBuffer().append(" ibptval='").append(paramRow.toString()).append("'").toString();
            System.out.println(str2);
          }
          if (BlockDBFlags.debug)
          {
            str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.insert][").append(this.path).append("]").append(" RowID='").append(paramRow.getInput()).append("' iRowCountForSameKey='").append(i).append("'").append(" TotalRows='").append(size()).append("'").toString();
            System.out.println(str2);
          }
        }
      }
      catch (Exception localException)
      {
        BackupException localBackupException = new BackupException("[BlockDB.insert] Failed to insert row into bptee", localException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      finally
      {
        // Set in finally, so even a failed insert leaves the table dirty for the next compact().
        this.dirty = true;
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str3 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.insert][").append(this.path).append("]").append(" Inserted row. key='").append(paramByteKey).append("' (").append(l2).append("ms used)").toString();
          System.out.println(str3);
        }
      }
      // Runs only after a successful write: e.g. with maxMemoryRows 1000 the put that brings the
      // memory map to 1001 rows moves every row to disk, and on disk a count below minMemoryRows
      // pulls the table into memory.
      switchStorage(false);
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Puts the new row in place of the old one under the old row's key and input, overwriting
   * whatever key or input the new row carried. In memory the map entry for that key is
   * overwritten; on disk the new row goes to storage.addListener and the TableCache is updated.
   * Unlike put and remove it does not call switchStorage.
   */
  public final synchronized void replace(Row paramRow1, Row paramRow2)
  {
    try
    {
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        String str1 = "ibptvalOld==null";
        String str2 = "ibptvalNew==null";
        String str3 = "ibptkeyOld==null";
        String str4 = "ibptkeyNew==null";
        if (paramRow1 != null)
        {
          str1 = paramRow1.toString();
          ByteKey localByteKey1 = paramRow1.getOutput();
          if (localByteKey1 != null) {
            str3 = localByteKey1.toString();
          }
        }
        if (paramRow2 != null)
        {
          str2 = paramRow2.toString();
          ByteKey localByteKey2 = paramRow2.getOutput();
          if (localByteKey2 != null) {
            str4 = localByteKey2.toString();
          }
        }
        String str5 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.update][").append(this.path).append("]").append(" Updating row ... iKeyOld='").append(str3).append("' iRowOld='").append(str1).append("'").append("  iKeyNew='").append(str4).append("'iRowNew='").append(str2).append("'").toString();
        System.out.println(str5);
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        ByteKey localByteKey;
        if (isInMemory())
        {
          localByteKey = paramRow1.getOutput();
          paramRow2.setOutput(localByteKey);
          paramRow2.setInput(paramRow1.getInput());
          this.memoryMap.put(localByteKey, paramRow2);
        }
        else
        {
          // A null input on the old row is refused before anything is written.
          if (paramRow1.getInput() == null) {
            throw new BackupException("[BlockDB.update] iridOld is null");
          }
          localByteKey = paramRow1.getOutput();
          paramRow2.setOutput(localByteKey);
          paramRow2.setInput(paramRow1.getInput());
          this.storage.addListener(paramRow2);
          if (hasIndex()) {
            this.indexManager.putRow(localByteKey, paramRow2);
          }
        }
        if (BlockDBFlags.debug)
        {
          String str6 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.update][").append(this.path).append("] Updated successfully").toString();
          System.out.println(str6);
        }
      }
      catch (KeyNotFoundException localKeyNotFoundException)
      {
        String str7 = "[BlockDB.update] Cannot find key to update. OldRow=({0}), NewRow=({1}), Error={2}";
        String str8 = MessageFormat.format("[BlockDB.update] Cannot find key to update. OldRow=({0}), NewRow=({1}), Error={2}", new String[] { paramRow1 == null ? "null" : paramRow1.toString(), paramRow2 == null ? "null" : paramRow2.toString(), localKeyNotFoundException.getMessage() });
        BackupException localBackupException = new BackupException(str8, localKeyNotFoundException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      catch (Exception localException)
      {
        String str9 = "[BlockDB.update] Failed to update row in bptee. OldRow=({0}), NewRow=({1}), Error={2}";
        String str10 = MessageFormat.format("[BlockDB.update] Failed to update row in bptee. OldRow=({0}), NewRow=({1}), Error={2}", new String[] { paramRow1.toString(), paramRow2.toString(), localException.getMessage() });
        BackupException localBackupException = new BackupException(str10, localException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      finally
      {
        this.dirty = true;
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str11 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.update][").append(this.path).append("]").append(" Updated ibptvalOld='").append(paramRow1).append("' ibptvalNew='").append(paramRow2).append("' (").append(l2).append("ms used)").toString();
          System.out.println(str11);
        }
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Deletes the row by the key it carries in getOutput(): from the memory map, or on disk through
   * storage.removeListener and then the TableCache. A missing key is rethrown as
   * KeyNotFoundException and an IOException as BackupException; the table may then switch stores.
   */
  public final synchronized void remove(Row paramRow)
  {
    try
    {
      String str1;
      String str2;
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        str1 = null == paramRow ? "ibptval==null" : paramRow.toString();
        str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.delete][").append(this.path).append("]").append(" Deleting row ... ").append(str1).toString();
        System.out.println(str2);
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        if (false) {
          throw (KeyNotFoundException)null;
        }
        if (isInMemory()) {
          this.memoryMap.remove(paramRow.getOutput());
        } else {
          this.storage.removeListener(paramRow);
          if (hasIndex()) {
            this.indexManager.removeRow(paramRow.getOutput(), paramRow);
          }
        }
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str3 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.delete][").append(this.path).append("]").append(" Deleted row. '").append(paramRow).append("' (").append(l2).append("ms used)").toString();
          System.out.println(str3);
        }
        if (BlockDBFlags.debug)
        {
          String str5 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.delete][").append(this.path).append("]").append(" Deleted '").append(paramRow.toString()).append("' TotalRows='").append(size()).append("'").toString();
          System.out.println(str5);
        }
      }
      catch (KeyNotFoundException localKeyNotFoundException)
      {
        str2 = new StringBuffer().append("[BlockDB.delete] Failed to remove element from bptee. Key not found for ").append(paramRow).toString();
        BackupException localBackupException1 = new KeyNotFoundException(str2, localKeyNotFoundException);
        if (BlockDBFlags.info) {
          localBackupException1.printStackTrace();
        }
        throw localBackupException1;
      }
      catch (IOException localIOException)
      {
        String str4 = new StringBuffer().append("[BlockDB.delete][IOException] ").append(paramRow).toString();
        BackupException localBackupException2 = new BackupException(str4, localIOException);
        if (BlockDBFlags.info) {
          localBackupException2.printStackTrace();
        }
        throw localBackupException2;
      }
      finally
      {
        this.dirty = true;
      }
      // Only reached on success; a removal that drops the disk count below minMemoryRows moves the
      // remaining rows into memory.
      switchStorage(false);
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Commits pending disk writes through storage.start(), the same call switchStorage uses after
   * each batch. It does nothing unless dirty is set, and in memory mode dirty stays set because
   * nothing is written.
   */
  public final synchronized void compact()
  {
    try
    {
      String str1;
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        str1 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.commit][").append(this.path).append("] Called").toString();
        System.out.println(str1);
      }
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        if (false) {
          throw (IOException)null;
        }
        if (this.dirty)
        {
          open();
          if (!isInMemory())
          {
            this.storage.start();
            this.dirty = false;
          }
        }
      }
      catch (IOException localIOException)
      {
        str1 = new StringBuffer().append("[BlockDB.commit] ").append(localIOException.getMessage()).toString();
        BackupException localBackupException = new BackupException(str1, localIOException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      finally
      {
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str3 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.commit][").append(this.path).append("]").append(" Commited (").append(l2).append("ms used)").toString();
          System.out.println(str3);
        }
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Deletes the table: closes it without committing, then removes the .bdb file through
   * fileManager when one was given, or directly otherwise. The delete runs in finally, so it is
   * attempted even when closing fails.
   */
  public final synchronized void flush()
  {
    try
    {
      String str1;
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        str1 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.deleteTable][").append(this.path).append("]").append(" Deleting table ...").toString();
        System.out.println(str1);
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        closeWithoutCommit();
      }
      catch (Exception localException)
      {
        BackupException localBackupException1 = new BackupException("[BlockDB.deleteTable] Failed to delete table", localException);
        if (BlockDBFlags.info) {
          localBackupException1.printStackTrace();
        }
        throw localBackupException1;
      }
      finally
      {
        try
        {
          if (false) {
            throw (IOException)null;
          }
          if (this.fileManager != null) {
            this.fileManager.delete(this.dataFile.getPath());
          } else {
            this.dataFile.delete();
          }
        }
        catch (IOException localIOException)
        {
          BackupException localBackupException2 = new BackupException("[BlockDB.deleteTable] Failed to delete table", localIOException);
          if (BlockDBFlags.info) {
            localBackupException2.printStackTrace();
          }
          throw localBackupException2;
        }
        finally
        {
          if (BlockDBFlags.performance)
          {
            long l2 = System.currentTimeMillis() - l1;
            str1 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.deleteTable][").append(this.path).append("]").append(" Deleted table. (").append(l2).append("ms used)").toString();
            System.out.println(str1);
          }
        }
      }
      if (BlockDBFlags.change)
      {
        str1 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.deleteTable][").append(this.path).append("]").append(" Deleted successfully").toString();
        System.out.println(str1);
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Stops the disk store and clears the TableCache index without committing, then marks the table
   * closed even if stopping fails. A second call returns early after the log line. In memory mode
   * storage is null, so only closed is set and the map is kept.
   */
  public final synchronized void closeWithoutCommit()
  {
    try
    {
      String str;
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        str = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.closeWithoutCommit][").append(this.path).append("]").append(" Closing table ...").toString();
        System.out.println(str);
      }
      if (this.closed) {
        return;
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        if (this.storage != null)
        {
          this.storage.stop();
          this.indexManager.clearIndex();
          this.storage.setPaused(false);
        }
      }
      catch (Exception localException)
      {
        BackupException localBackupException = new BackupException("[BlockDB.closeWithoutCommit] Failed to close table", localException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      finally
      {
        this.closed = true;
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.closeWithoutCommit][").append(this.path).append("]").append(" Closed table. (").append(l2).append("ms used)").toString();
          System.out.println(str2);
        }
      }
      if (BlockDBFlags.change)
      {
        str = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.closeWithoutCommit][").append(this.path).append("]").append(" Closed successfully").toString();
        System.out.println(str);
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Persists and closes: an in-memory table is forced to disk through switchStorage(true), and a
   * dirty disk table is committed through compact(). Whatever happens, closed is set, the
   * TableCache is cleared and indexManager left null, and the memory map is emptied.
   */
  public final synchronized void sync()
  {
    try
    {
      if (this.closed) {
        return;
      }
      String str;
      if ((BlockDBFlags.change) || (BlockDBFlags.info))
      {
        str = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.close][").append(this.path).append("]").append(" Closing table ...").toString();
        System.out.println(str);
      }
      open();
      long l1 = 0L;
      if (BlockDBFlags.performance) {
        l1 = System.currentTimeMillis();
      }
      try
      {
        if (isInMemory()) {
          // The true flag bypasses maxMemoryRows, so even a few rows are copied out and storage is
          // non-null for the setPaused call below.
          switchStorage(true);
        } else if (this.dirty) {
          compact();
          this.dirty = false;
        }
        this.storage.setPaused(false);
      }
      catch (Exception localException)
      {
        BackupException localBackupException = new BackupException("[BlockDB.close] Failed to close table", localException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
      finally
      {
        this.closed = true;
        this.indexManager.clearCache();
        this.indexManager = null;
        if (this.memoryMap != null)
        {
          this.memoryMap.clear();
          this.memoryMap = null;
        }
        if (BlockDBFlags.performance)
        {
          long l2 = System.currentTimeMillis() - l1;
          String str2 = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.close][").append(this.path).append("]").append(" Closed table. (").append(l2).append("ms used)").toString();
          System.out.println(str2);
        }
      }
      if (BlockDBFlags.change)
      {
        str = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.close][").append(this.path).append("]").append(" Closed successfully").toString();
        System.out.println(str);
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Counts memory-map entries, or on disk uses storage.getState(), the same value switchStorage
   * compares with minMemoryRows.
   */
  public final synchronized int size()
  {
    open();
    return isInMemory() ? this.memoryMap.size() : this.storage.getState();
  }
  
  /**
   * Does not close the table; it only passes the last access time to storage.setTimeout, and does
   * nothing in memory mode.
   */
  public final synchronized void close()
  {
    if (this.storage != null) {
      this.storage.setTimeout(this.lastAccessTime);
    }
  }
  
  /**
   * In memory mode storage is null and this returns true, but indexLookup checks memory mode first
   * and so never consults the TableCache there.
   */
  public final boolean hasIndex()
  {
    open();
    return this.storage != null ? this.storage.isRunning() : true;
  }
  
  public final String getKey()
  {
    open();
    return this.path;
  }
  
  /**
   * True when open() ran within the last 120000 ms, the same two-minute window the constructor
   * applies to lock files; e.g. a last access 90 s ago gives true, 3 minutes ago false.
   */
  public final boolean isEmpty()
  {
    return this.lastAccessTime > System.currentTimeMillis() - 120000L;
  }
  
  /**
   * Only refreshes lastAccessTime; it does not reopen a table closed by sync() or
   * closeWithoutCommit().
   */
  public final void open()
  {
    this.lastAccessTime = System.currentTimeMillis();
  }
  
  public final TableCache getIndexManager()
  {
    return this.indexManager;
  }
  
  public final BackupEngine getStorage()
  {
    return this.storage;
  }
  
  public final boolean isInMemory()
  {
    return this.memoryMap != null;
  }
  
  /**
   * Returns the live map, or null in disk mode.
   */
  public final TreeMap getMemoryMap()
  {
    return this.memoryMap;
  }
  
  /**
   * Builds a new DiskStorage on dataFile from the saved settings, including the compressed flag.
   */
  private final DiskStorage createStorage()
  {
    return new DiskStorage(this.fileManager, this.dataFile, this.accessMode, this.blockSize, this.maxKeys, this.version, this.rowSize, this.keyClass, this.valueClass, this.compressed, this.treeOrder, this.cacheSize);
  }
  
  /**
   * Moves all rows between stores. With the flag set, or when the memory map exceeds
   * maxMemoryRows, rows are copied to a new disk store and the map is dropped; otherwise, on disk
   * with fewer than minMemoryRows rows, all rows are read into a new map and the disk store is
   * reset and dropped. The TableCache is cleared after either move.
   */
  private final void switchStorage(boolean paramBoolean)
  {
    try
    {
      try
      {
        if (false) {
          throw (IOException)null;
        }
        Object localObject;
        Iterator localIterator;
        if ((isInMemory()) && ((paramBoolean) || (this.memoryMap.size() > this.maxMemoryRows)))
        {
          if (BlockDBFlags.info)
          {
            localObject = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.switchStorage][").append(this.path).append("]").append(" Switching to disk ...").toString();
            System.out.println((String)localObject);
          }
          // Any leftover disk store is reset before a new one is created on the same data file.
          if (this.storage != null) {
            this.storage.reset();
          }
          this.storage = createStorage();
          int i = 0;
          for (localIterator = this.memoryMap.entrySet().iterator(); localIterator.hasNext();)
          {
            Map.Entry localEntry = (Map.Entry)localIterator.next();
            this.storage.setRecord((ByteKey)localEntry.getKey(), (Row)localEntry.getValue());
            // commit every 1024 rows while copying to disk
            if ((++i & 0x3FF) == 0) {
              this.storage.start();
            }
          }
          // Commits the last partial batch; e.g. 2500 rows commit at 1024 and 2048 inside the loop
          // and the remaining 452 here.
          this.storage.start();
          // The map is dropped only after the final commit, so a failure while copying leaves the
          // rows in memory.
          this.memoryMap.clear();
          this.memoryMap = null;
          this.indexManager.clearCache();
        }
        else if ((!isInMemory()) && (this.storage.getState() < this.minMemoryRows))
        {
          if (BlockDBFlags.info)
          {
            localObject = new StringBuffer().append(DateUtil.getTimestamp()).append("[BlockDB.switchStorage][").append(this.path).append("]").append(" Switching to memory ...").toString();
            System.out.println((String)localObject);
          }
          localObject = new TreeMap(keyComparator);
          // The scan runs while storage is still set, since RowIterator reads through this index.
          localIterator = iterateAll();
          // Rows are keyed by their own getOutput(), so rows sharing a key collapse to the last
          // one read.
          while (localIterator.hasNext())
          {
            Row localRow = (Row)localIterator.next();
            ((TreeMap)localObject).put(localRow.getOutput(), localRow);
          }
          // memoryMap is set before storage is dropped, so isInMemory() is already true when
          // storage becomes null.
          this.memoryMap = ((TreeMap)localObject);
          this.indexManager.clearCache();
          this.storage.reset();
          this.storage = null;
        }
      }
      catch (IOException localIOException)
      {
        BackupException localBackupException = new BackupException("[BlockDB.switchStorage] Failed to switch storage", localIOException);
        if (BlockDBFlags.info) {
          localBackupException.printStackTrace();
        }
        throw localBackupException;
      }
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  /**
   * Returns the TableCache's iterator for the key only in disk mode with the cache running,
   * otherwise null. The result may also be null or empty, and both callers then fall back to a
   * key-to-key scan.
   */
  private final Iterator indexLookup(ByteKey paramByteKey)
  {
    if (isInMemory()) {
      return null;
    }
    if (hasIndex()) {
      return this.indexManager.getCachedRow(paramByteKey);
    }
    return null;
  }
  
  // rethrows any throwable without requiring it to be declared
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable)
    throws T
  {
    // The unchecked cast lets any Throwable pass as T; the RuntimeException return type only lets
    // callers write throw sneakyThrow(...), since the method never returns.
    throw (T)paramThrowable;
  }
}
