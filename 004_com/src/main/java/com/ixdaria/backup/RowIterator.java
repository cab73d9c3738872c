package com.ixdaria.backup;

import java.io.IOException;
import java.util.Iterator;

/**
 * Work as {@link java.util.Iterator Iterator} for this -AbstractFileTable. Iterate through RowDataImpl sequence based on
 * the given Column field and the search value.
 */

public class RowIterator
    implements Iterator {

  /**
   * Constructor that accept table object, column and searching key for table iteration.
   *
   * @param dataTable
   * An -aftDB table object
   * @param field
   * A table field/column
   * @param key
   * A string key to specify searching criteria
   */
  public RowIterator(AbstractFileTable dataTable, TableField field, String key) {
    table = dataTable;
    currentRow = null;
    column = field;
    value = key;

    // columnDef and keyIterator are set only when an index table's parent equals the requested
    // column. The first such match wins.
    for (int i = 0; AbstractFileTable.getIndexTables(table) != null && i < AbstractFileTable.getIndexTables(table).length; i++) {
      if (AbstractFileTable.getIndexTables(table)[i].getParent().equals(column)) {
        columnDef = AbstractFileTable.getIndexTables(table)[i];
        keyIterator = new IndexKeyIterator(columnDef, key);
        break;
      }
    }
  }

  /**
   * To check if hasNext element in this RowIterator.
   *
   * @return a boolean
   */
  public final synchronized boolean hasNext() {
    // A row buffered by an earlier call is kept, so repeated hasNext calls never skip a row.
    if (currentRow != null)
      return true;

    // A value of -1 marks the iterator as finished.
    if (lastVersion == -1)
      return false;

    if (table.getSize() <= lastVersion)
      return false;

    try {
      int pos = column.getCode();

      while (keyIterator != null && keyIterator.hasNext()) {
        long record = ((Long) keyIterator.next()).longValue();

        // Each index entry is a record number read from the table's storage.
        AbstractRowSource row = (AbstractRowSource) AbstractFileTable.getStorage(table).readRecord(record);

        String cellValue = (String) row.getValueAt(pos);
        // Rows with a null cell are skipped, as are deleted rows. Only an exact string match is
        // returned.
        if (cellValue != null) {
          if (cellValue.equals(value) && !(row.isDeleted())) {
            currentRow = row;
            return true;
          }
        }
      }
    }
    catch (IOException e) {
      // Only the message of the IOException is kept, not its cause.
      throw new RuntimeException(e.getMessage());
    }

    return false;
  }

  /**
   * Return the current next element.
   *
   * @return an Object
   */
  public final synchronized Object next() {
    // When nothing is left this returns null rather than throwing NoSuchElementException.
    if (hasNext()) {
      AbstractRowSource temp = currentRow;
      currentRow = null;
      return temp;
    }

    return null;
  }

  /**
   * Not implemented.
   */
  public final void remove() {
    // Calling remove has no effect and throws nothing.
    ; // Not implemented
  }

  /**
   * Releases the column, the search value and the key iterator.
   */
  public final void finalize()
      throws Throwable {
    if (AftDebugConfig.DEBUG)
      System.out.println(DateUtil.getCurrentTime() + "[AbstractFileTable.RowIterator.finalize] Finalize " + value);

    column = null;
    value = null;
    // Entries buffered in the key iterator are released here.
    if (keyIterator != null)
      keyIterator.clearEntries();
    super.finalize();
  }

  private IndexKeyIterator keyIterator;
  private AftIndexFile columnDef;
  private long lastVersion;
  private AbstractRowSource currentRow;
  private TableField column;
  private String value;
  private final AbstractFileTable table;
}
