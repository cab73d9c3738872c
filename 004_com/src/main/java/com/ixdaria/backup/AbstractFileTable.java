/*
 * Keeps rows of one type in a data file plus one index file per indexed column, and finds rows by
 * exact string key through those indexes. The constructor only derives the base name. create or
 * open builds the AftDataFile and AftIndexFile objects and must run before any row call. Each row
 * call checks the opened and closed flags and throws IOException if the table is not open. Inserts
 * write the row to the data file and then add its column value and position to every index, while
 * deletes only mark the row in the data file. Lookups therefore re-read each indexed row and drop
 * rows that no longer match or are deleted. Every public operation is synchronized on the table.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

abstract class AbstractFileTable implements IndexedObject, AftDebugConfig {
   private File file;
   private String baseName;
   /**
    * Passed unchanged to AftDataFile each time initStorage runs.
    */
   private int version;
   /**
    * Row prototype handed to the data file in initStorage; also reachable through getRowType.
    */
   private AbstractRowSource rowType;
   private AftDataFile storage;
   /**
    * One entry per element of getIndexes, in the same order; insert relies on that pairing when it
    * reads the key column for each index.
    */
   private AftIndexFile[] indexTables;
   /**
    * opened is true from a successful create or open until the next closeTables, which also sets
    * closed; row operations check both flags before touching storage.
    */
   private boolean opened = false;
   private boolean closed = false;

   /**
    * The file name must have an extension: the base name is everything before the last dot, so
    * "rows.dat" gives "rows" and "a.b.dat" gives "a.b". A name with no dot raises ConfigException.
    * No file is touched here.
    */
   public AbstractFileTable(File file, AbstractRowSource rowType, int version) throws ConfigException {
      this.file = file;
      this.rowType = rowType;
      this.version = version;
      String name = file.getName();
      int index = name.lastIndexOf(".");
      if(index == -1) {
         String msg = new StringBuffer().append("No file extension for filename \'").append(name).append("\'").toString();
         throw new ConfigException(msg);
      } else {
         this.baseName = name.substring(0, index);
      }
   }

   /**
    * Builds new storage objects on every call, so a table that was closed gets fresh ones when it
    * is created or opened again. A null result from getIndexes means no index files. Each index
    * file sits beside the data file and is named base name plus the index display name, so
    * "rows.dat" with an index shown as "Name" uses "rowsName".
    */
   private final void initStorage() {
      this.storage = new AftDataFile(this.file, this.version, this.rowType);
      Identifiable2[] idArr = this.getIndexes();
      if(idArr == null) {
         this.indexTables = new AftIndexFile[0];
      } else {
         this.indexTables = new AftIndexFile[idArr.length];

         for(int i = 0; idArr != null && i < idArr.length; ++i) {
            File parent = this.file.getParentFile();
            File indexFile = new File(parent, new StringBuffer().append(this.baseName).append(idArr[i].getDisplayName()).toString());
            this.indexTables[i] = new AftIndexFile(indexFile, idArr[i]);
         }
      }

   }

   /**
    * Refuses to run while the table is open. The opened flag is set only after the data file and
    * every index file were created, so an IOException part way through leaves the table unopened.
    */
   public final synchronized void create() throws IOException {
      if(this.opened) {
         String i = new StringBuffer().append("[AbstractFileTable.create] \'").append(this.baseName)
                 .append("\' has been opened already").toString();
         throw new IOException(i);
      } else {
         this.initStorage();
         this.storage.create();

         for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
            this.indexTables[i].create();
         }

         this.opened = true;
         this.closed = false;
      }
   }

   /**
    * When the data file does not exist yet this falls through to create; only the data file's
    * existence is checked, not that of the index files.
    */
   public final synchronized void open() throws IOException {
      if(this.opened) {
         String i = new StringBuffer().append("[AbstractFileTable.open] \'").append(this.baseName)
                 .append("\' has been opened already").toString();
         throw new IOException(i);
      } else if(!this.file.exists()) {
         this.create();
      } else {
         this.initStorage();
         this.storage.open();

         for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
            this.indexTables[i].open();
         }

         this.opened = true;
         this.closed = false;
      }
   }

   /**
    * shutdown closes without commit and deletes every file, and it clears the opened flag, so the
    * following create does not reject the call.
    */
   public final synchronized void recreate() throws IOException {
      this.shutdown();
      this.create();
   }

   public final synchronized void close() throws IOException {
      this.closeTables(true);
   }

   /**
    * Works before any create or open, because null storage and null index entries are skipped.
    * Afterwards opened is false, so every row operation and flush fails with the "has not been
    * opened" message until open or create runs again.
    */
   public final synchronized void closeTables(boolean commit) throws IOException {
      if(this.storage != null) {
         this.storage.close(commit);
      }

      for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
         if(this.indexTables[i] != null) {
            this.indexTables[i].close(commit);
         }
      }

      this.opened = false;
      this.closed = true;
   }

   /**
    * Closes without commit, then deletes the data file and every index file; the table stays
    * closed afterwards.
    */
   public final synchronized void shutdown() throws IOException {
      this.closeTables(false);
      if(this.storage != null) {
         this.storage.delete();
      }

      for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
         if(this.indexTables[i] != null) {
            this.indexTables[i].delete();
         }
      }

   }

   /**
    * Adds to c every row that is not deleted and whose indexed column equals text exactly. Only
    * the first index table whose parent equals id is searched; if none matches, c is left
    * unchanged. Each offset from the index is read back from the data file and its column at
    * id.getCode() is compared again, because deletes and updates leave old index entries in place.
    */
   public final synchronized void collectRows(Identifiable2 id, String text, Collection c) throws IOException {
      if(!this.opened) {
         String s = new StringBuffer().append("[AbstractFileTable.get] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(s);
      } else if(this.closed) {
         String s = new StringBuffer().append("[AbstractFileTable.get] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(s);
      } else {
         // DEBUG comes from AftDebugConfig; when it is set, each lookup key is printed with a
         // timestamp.
         if(DEBUG) {
            System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AbstractFileTable.get] ")
                    .append(text).toString());
         }

         for(int index = 0; this.indexTables != null && index < this.indexTables.length; ++index) {
            if(this.indexTables[index].getParent().equals(id)) {
               AftIndexFile indexTable = this.indexTables[index];
               int col = id.getCode();

               long offset;
               AbstractRowSource row;
               String key;
               for(Iterator iter = new IndexKeyIterator(indexTable, text); iter.hasNext();) {
                  offset = ((Long)iter.next()).longValue();
                  row = (AbstractRowSource)this.storage.readRow(offset);
                  key = (String)row.getValueAt(col);
                  // Rows whose stored value is null or differs from text, and rows flagged
                  // deleted, are skipped.
                  if(key != null && key.equals(text) && !row.isDeleted()) {
                     c.add(row);
                  }
               }

               // Returning here means no other index table is scanned once the matching one has
               // been used.
               return;
            }
         }
      }

   }

   /**
    * Wraps collectRows in a new list, which is empty rather than null when nothing matches or no
    * index has parent id.
    */
   public final synchronized Collection findRows(Identifiable2 id, String expr) throws IOException {
      if(!this.opened) {
         String c = new StringBuffer().append("[AbstractFileTable.get] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(c);
      } else if(this.closed) {
         String c = new StringBuffer().append("[AbstractFileTable.get] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(c);
      } else {
         // 1024 is only the initial capacity; the list grows past it as needed.
         ArrayList c1 = new ArrayList(1024);
         this.collectRows(id, expr, c1);
         return c1;
      }
   }

   /**
    * Appends the row to the data file, then gives each index one key pointing at the returned
    * position. The key is the row's value at the column code of the i-th getIndexes entry, cast to
    * String, so indexed columns must hold strings and getIndexes must keep the order it had when
    * initStorage built the index tables.
    */
   public final synchronized void insert(TableRow v) throws IOException {
      if(DEBUG) {
         System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AbstractFileTable.insert][")
                 .append(this.baseName).append("] ").append(v.toString()).toString());
      }

      if(!this.opened) {
         String pos = new StringBuffer().append("[AbstractFileTable.insert] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(pos);
      } else if(this.closed) {
         String pos = new StringBuffer().append("[AbstractFileTable.insert] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(pos);
      } else {
         AbstractRowSource row = (AbstractRowSource)v;
         long pos1 = this.storage.insertRow(row);
         Identifiable2[] indexCols = this.getIndexes();

         for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
            Identifiable2 col = indexCols[i];
            String key = (String)row.getValueAt(col.getCode());
            this.indexTables[i].insertKey(key, pos1);
         }

      }
   }

   /**
    * A row that reports isEmpty is rewritten in place in the data file and the indexes are left
    * unchanged. Any other row is marked deleted and stored again as a new row, so its keys are
    * added afresh at the new position. The old index entries then point at a deleted row, which
    * collectRows skips.
    */
   public final synchronized void update(TableRow v) throws IOException {
      if(DEBUG) {
         System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AbstractFileTable.update][")
                 .append(this.baseName).append("] ").append(v.toString()).toString());
      }

      if(!this.opened) {
         String pos = new StringBuffer().append("[AbstractFileTable.update] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(pos);
      } else if(this.closed) {
         String pos = new StringBuffer().append("[AbstractFileTable.update] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(pos);
      } else {
         AbstractRowSource row = (AbstractRowSource)v;
         if(row.isEmpty()) {
            this.storage.updateRow(row);
         } else {
            this.delete(v);
            this.insert(v);
         }

      }
   }

   /**
    * Only the data file is changed; index entries for the row remain and are filtered out at
    * lookup time by the deleted flag.
    */
   public final synchronized void delete(TableRow v) throws IOException {
      if(DEBUG) {
         System.out.println(new StringBuffer().append(DateUtil.getTimestamp()).append("[AbstractFileTable.delete][")
                 .append(this.baseName).append("] row=").append(v).toString());
      }

      if(!this.opened) {
         String pos = new StringBuffer().append("[AbstractFileTable.delete] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(pos);
      } else if(this.closed) {
         String pos = new StringBuffer().append("[AbstractFileTable.delete] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(pos);
      } else {
         this.storage.deleteRow((AbstractRowSource)v);
      }
   }

   /**
    * Passes the scan position and row object straight to the data file and returns its result,
    * after the same open-state checks as the other row operations.
    */
   public final synchronized long getNextRow(long pos, AbstractRowSource row) throws IOException {
      if(!this.opened) {
         String pos1 = new StringBuffer().append("[AbstractFileTable.getNextRow] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(pos1);
      } else if(this.closed) {
         String pos1 = new StringBuffer().append("[AbstractFileTable.getNextRow] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(pos1);
      } else {
         return this.storage.nextRow(pos, row);
      }
   }

   /**
    * Flushes the data file first, then each index file in array order.
    */
   public final synchronized void flush() throws IOException {
      if(!this.opened) {
         String i = new StringBuffer().append("[AbstractFileTable.flush] \'").append(this.baseName)
                 .append("\' has not been opened").toString();
         throw new IOException(i);
      } else if(this.closed) {
         String i = new StringBuffer().append("[AbstractFileTable.flush] \'").append(this.baseName)
                 .append("\' has been closed already").toString();
         throw new IOException(i);
      } else {
         if(this.storage != null) {
            this.storage.flush();
         }

         for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
            if(this.indexTables[i] != null) {
               this.indexTables[i].flush();
            }
         }

      }
   }

   /**
    * Has no open-state check; storage is assigned only by initStorage, so create or open must have
    * run at least once, and the value is kept after close.
    */
   protected final synchronized long getSize() {
      return this.storage.getSize();
   }

   /**
    * Only drops the references to the storage objects; it does not close them.
    */
   public final void finalize() throws Throwable {
      for(int i = 0; this.indexTables != null && i < this.indexTables.length; ++i) {
         if(this.indexTables[i] != null) {
            this.indexTables[i] = null;
         }
      }

      this.storage = null;
      super.finalize();
   }

   /**
    * This and the two accessors below let other classes in the package read a given table's
    * private fields.
    */
   static final AbstractRowSource getRowType(AbstractFileTable table) {
      return table.rowType;
   }

   static final AftIndexFile[] getIndexTables(AbstractFileTable table) {
      return table.indexTables;
   }

   static final AftDataFile getStorage(AbstractFileTable table) {
      return table.storage;
   }
}
