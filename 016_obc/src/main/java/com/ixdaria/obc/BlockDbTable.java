/*
 * Stores rows in a B+tree file named name.bdb and, when the tree reports itself indexed, keeps a
 * RowIndex in step with each insert, update and delete. The constructor checks a sibling lock
 * file, then either opens the existing tree or deletes the file and builds a new one. Reads go
 * through listRange, which returns BlockDbRowIterator objects. Writes set a dirty flag that commit
 * and close use to decide whether the tree must be committed. Most operations are synchronized and
 * refresh a shared last-access time, which isActive compares against a two-minute window; failures
 * are rethrown unchecked through sneakyThrow.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;

public class BlockDbTable implements DbTable, TableResource {
	public static final String EMPTY_STRING = new String(new byte[] {0});

	/**
	 * Diagnostic switches are read once from system properties when the class loads; the debug
	 * switch also turns on info and change output, while the performance switch stands alone and
	 * prints elapsed milliseconds.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.debug");

	private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	private static final String infoProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.info");

	private static final boolean infoEnabled = debugEnabled || "true".equalsIgnoreCase(infoProperty);

	private static final String changeProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.change");

	private static final boolean changeEnabled = debugEnabled || "true".equalsIgnoreCase(changeProperty);

	private static final String performanceProperty = System.getProperty("com.ixdaria.afc.db.bdb.BlockDB.performance");

	private static final boolean performanceEnabled = "true".equalsIgnoreCase(performanceProperty);

	private final static Comparator ROW_COMPARATOR = new RowComparator();

	/**
	 * Starts at construction time and is refreshed by most operations; isActive treats the table
	 * as in use while this value is under 120000 ms old.
	 */
	private long lastAccessTime = System.currentTimeMillis();

	/**
	 * Set in the finally block of both close methods, so a failed close still counts as closed and
	 * later close calls return at once.
	 */
	private boolean closed = false;

	/**
	 * Set after every insert, update or delete attempt, including failed ones, and cleared once
	 * commit has committed the tree; commit and close skip the tree commit while it is false.
	 */
	private boolean dirty = false;

	/**
	 * Assigned once by the constructor, either an opened existing tree or a freshly created one;
	 * every read and write goes through it.
	 */
	private BptreeDb bpTree;

	private FileManager fileManager;

	private Class keyClass;

	private Class valueClass;

	private File dataFile;

	private String tableName;

	private String filePath;

	/**
	 * Secondary lookup, consulted and maintained only while bpTree.isIndexed() is true; its cache
	 * size comes from indexCacheSize.
	 */
	private RowIndex index;

	/**
	 * Factory with no file manager and read-write access; the fixed numbers map in order onto
	 * cacheSize 128, indexCacheSize 128, nodeSize 64, minNumElement 18, fillFactor 7,
	 * nodeCacheLimit 8 and nodeSizeLimit 8.
	 */
	public static final BlockDbTable create(File directory, String tableName, Class keyClass, Class valueClass, boolean onDemand, boolean allowDuplicate) {
		return new BlockDbTable(null, directory, tableName, keyClass, valueClass, onDemand, allowDuplicate, "rw", 128, 128, (short) 64, 18, (byte) 7, 8, 8);
	}

	/**
	 * The table file is path/name.bdb; leftover .oft/.idx files and the lock file are checked
	 * before the tree is built, and any failure leaves as a DbInitException or DbException without
	 * being declared.
	 */
	public BlockDbTable(FileManager fileManager, File path, String name, Class keyClass, Class valueClass, boolean onDemand, boolean allowDuplicate, String accessMode, int cacheSize, int indexCacheSize, short nodeSize, int minNumElement, byte fillFactor, int nodeCacheLimit, int nodeSizeLimit) {
		try {
			try {
				this.fileManager = fileManager;
				tableName = name;
				dataFile = new File(path, new StringBuffer().append(name).append(".bdb").toString());
				filePath = dataFile.getAbsolutePath();
				index = new RowIndex(this, indexCacheSize);

				this.keyClass = keyClass;
				this.valueClass = valueClass;

				File oft = new File(path, new StringBuffer().append(name).append(".oft").toString());
				File idx = new File(path, new StringBuffer().append(name).append(".idx").toString());
				// The leftover .oft and .idx files are removed only when both exist; a single one
				// is left in place.
				if (oft.exists() && idx.exists()) {
					oft.delete();
					idx.delete();
				}

				File dblock = DbFiles.getLockFile(dataFile);
				if (dblock.exists()) {
					// A lock counts as live only when the data file also exists and the lock was
					// touched within the last 120000 ms; a lock modified 90 s ago gives 90000 <
					// 120000 and access is refused, while one modified 3 minutes ago is treated as
					// stale and deleted.
					if (dataFile.exists() && dblock.lastModified() > System.currentTimeMillis() - 120000L) {
						String message = "[BlockDB.init] Access to ''{0}'' denied because ''{1}'' is still active";
						message = MessageFormat.format("[BlockDB.init] Access to ''{0}'' denied because ''{1}'' is still active", new String[] {dataFile.getAbsolutePath(), dblock.getAbsolutePath()});
						throw new DbInitException(message);
					}

					dblock.delete();
				}

				// An existing file is opened with its stored layout, so node size, fill factor and
				// the duplicate setting are not passed; onDemand or a missing file always leads to
				// an empty new file.
				if (!onDemand && dataFile.exists()) {
					if (changeEnabled) {
						String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.init][").append(filePath).append("]").append(" Opening existing table ...").toString();
						System.out.println(message);
					}

					bpTree = new BptreeDbImpl(fileManager, dataFile, accessMode, cacheSize, minNumElement, keyClass, valueClass, nodeCacheLimit, nodeSizeLimit);
				} else {
					// Deleting first means an onDemand table never sees rows left in the file from
					// before.
					if (dataFile.exists()) {
						dataFile.delete();
					}

					if (changeEnabled) {
						String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.init][").append(filePath).append("]").append(" Creating new table ...").toString();
						System.out.println(message);
					}

					bpTree = new BptreeDbImpl(fileManager, dataFile, accessMode, cacheSize, minNumElement, fillFactor, nodeSize, keyClass, valueClass, allowDuplicate, nodeCacheLimit, nodeSizeLimit);
				}
			} catch (final DbInitException e) {
				throw new DbInitException("[BlockDB.init]  Error initializing bptree", e);
			} catch (Exception e) {
				DbException x = new DbException("[BlockDB.init] Error initializing bptree", e);

				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Returns an Iterator object for reading all Rows sequentially from the table.
	 *
	 * @return the row iterator
	 */
	public final synchronized Iterator iterateAll() {
		if (infoEnabled) {
			String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.iterator][").append(filePath).append("]").append(" Iterating all rows in table ...").toString();
			System.out.println(message);
		}

		updateAccessTime();
		// No lower bound and MAX_KEY as the upper bound cover the whole key range; false keeps
		// rows whose key equals the upper bound.
		return listRange(null, BptreeDb.MAX_KEY, false);
	}

	/**
	 * Returns an Iterator object for reading range of Rows sequentially from the table.
	 *
	 * @param ikyMin
	 *				 the minimum key bound
	 * @param ikyMax
	 *				 the maximum key bound
	 *
	 * @return the row iterator
	 */
	public final synchronized Iterator listRange(BptreeKey ikyMin, BptreeKey ikyMax, boolean bExcludeSameMaxKey) {
		if (infoEnabled) {
			String s1 = ikyMin == null ? "null" : ikyMin.toString();
			String s2 = ikyMax == null ? "null" : ikyMax.toString();

			String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.list][").append(filePath).append("]").append(" ikyMin='").append(s1).append("'").append(" ikyMax='").append(s2).append("'").append(" bExcludeSameMaxKey='").append(bExcludeSameMaxKey).append("'").toString();
			System.out.println(message);
		}

		updateAccessTime();
		// Bounds are passed on unchanged; a null bound is accepted, as iterateAll and findRow rely
		// on.
		BlockDbRowIterator iter = new BlockDbRowIterator(this, ikyMin, ikyMax, bExcludeSameMaxKey);
		return iter;
	}

	/**
	 * Returns the first row object found from the specified key.
	 *
	 * @param ikyMin
	 *				 the search key
	 *
	 * @return the row object
	 */
	public final synchronized BptreeRow findRow(BptreeKey ikyMin) {
		updateAccessTime();

		// When indexed, the index supplies an iterator starting from the key; otherwise
		// findRowsFrom returns null and the tree scan below is used.
		final Iterator irwiter = findRowsFrom(ikyMin); // Use index
		if (irwiter != null && irwiter.hasNext()) {
			return (BptreeRow) irwiter.next();
		} else {	
			// The fallback also runs when the index iterator is empty; it scans the tree from
			// ikyMin with no upper bound and returns the first row it yields, so the row's key
			// need not equal ikyMin, and null when the scan yields nothing.
			final Iterator irwiterEmpty = listRange(ikyMin, null, false);
			if (irwiterEmpty.hasNext()) {
				return (BptreeRow) irwiterEmpty.next();
			}
		}
		
		return null;
	}

	/**
	 * Inserts a row into the table.
	 *
	 * @param ikyMin
	 *				 the key of the row
	 * @param ibptval
	 *				 the row to insert
	 */
	public final synchronized void insertRow(BptreeKey ikyMin, BptreeRow ibptval) {
		try {
			if (changeEnabled || infoEnabled) {

				String s1 = ikyMin == null ? "ibptkey==null" : ikyMin.toString();
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.insert][").append(filePath).append("]").append(" Inserting '").append(s1).append("' ...").toString();
				// Printed without a newline; when change logging is on, the row text printed after
				// the insert completes this line.
				System.out.print(message);
			}

			updateAccessTime();

			// Elapsed time is measured in milliseconds via System.currentTimeMillis.
			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}
			
			try {
				// On an indexed tree the insert acts as an upsert: if the key already has a row,
				// the new row takes that key and row id and replaces it through update; only a
				// missing key leads to a real insert.
				if (bpTree.isIndexed()) {
					try {
						// Declares the checked exception for the catch clause below.
						if (false) {
							throw (DbKeyNotFoundException) null;
						}
						BptreeRow irwOld = bpTree.find(ikyMin).getRow();
						ibptval.setKey(ikyMin);
						ibptval.setRowId(irwOld.getRowId());
						bpTree.update(ibptval);
					} catch (DbKeyNotFoundException x1) { // If key cannot be matched
						bpTree.insert(ikyMin, ibptval);
					}
				} else { // Add to B+tree immediately without searching.
					// No lookup is made here, so an existing row under this key is not replaced by
					// this method.
					bpTree.insert(ikyMin, ibptval);
				}

				// The count returned by index.add is only shown in the debug message below.
				int iRowCountForSameKey = 0;
				if (bpTree.isIndexed()) {
					// Insert/Add to index.
					iRowCountForSameKey = index.add(ikyMin, ibptval);
				}
				
				if (changeEnabled) {
					String s2 = new StringBuffer().append(" ibptval='").append(ibptval.toString()).append("'").toString();
					System.out.println(s2);
				}

				if (debugEnabled) {
					String s2 = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.insert][").append(filePath).append("]").append(" RowID='").append(ibptval.getRowId()).append("'").append(" iRowCountForSameKey='").append(iRowCountForSameKey).append("'").append(" TotalRows='").append(bpTree.getRowCount()).append("'").toString();
					System.out.println(s2);
				}
			} catch (Exception e) {
				DbException x = new DbException("[BlockDB.insert] Failed to insert row into bptee", e);

				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} finally {
				// Marked dirty even when the insert failed, so the next commit still runs.
				dirty = true;

				if (performanceEnabled) {
					nano = System.currentTimeMillis() - nano;
					String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.insert][").append(filePath).append("]").append(" Inserted row. key='").append(ikyMin).append("' (").append(nano).append("ms used)").toString();
					System.out.println(message);
				}
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Updates a row in the table.
	 *
	 * @param irwOld
	 *				 The original IBptreeRow.
	 * @param irwNew
	 *				 The new IBptreeRow to replace irwOld.
	 */
	public final synchronized void updateRow(BptreeRow irwOld, BptreeRow irwNew) {
		try {
			if (changeEnabled || infoEnabled) {

				String s1 = irwOld == null ? "ibptvalOld==null" : irwOld.toString();
				String s2 = irwNew == null ? "ibptvalNew==null" : irwNew.toString();
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.update][").append(filePath).append("]").append(" Updating row ... irwOld='").append(s1).append("' irwNew='").append(s2).append("'").toString();
				System.out.println(message);
			}

			updateAccessTime();

			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}

			try {
				// Only a row already stored, carrying a row id, can be updated; without one
				// nothing reaches the tree.
				if (irwOld.getRowId() == null) {
					throw new DbException("[BlockDB.update] iridOld is null");
				}

				// Replace old row with new row.
				BptreeKey ikyKey = irwOld.getKey();
				// The new row inherits the old key and row id, so an update never moves a row to
				// another key.
				irwNew.setKey(ikyKey);
				irwNew.setRowId(irwOld.getRowId());
				bpTree.update(irwNew);

				if (bpTree.isIndexed()) {
					// The index entry is refreshed under the same key as the tree row.
					index.add(ikyKey, irwNew);
				}
				
				if (debugEnabled) {
					String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.update][").append(filePath).append("] Updated successfully").toString();
					System.out.println(message);
				}
			} catch (DbKeyNotFoundException xx) {
				String template = "[BlockDB.update] Cannot find key to update. OldRow=({0}), NewRow=({1}), Error={2}";
				// Both rows are rendered as text, with "null" for a missing one, next to the
				// tree's own error message.
				String message = MessageFormat.format(template, new String[] {(irwOld == null) ? "null" : irwOld.toString(), (irwNew == null) ? "null" : irwNew.toString(), xx.getMessage()});
				DbException x = new DbException(message, xx);

				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} catch (Exception e) {
				String template = "[BlockDB.update] Failed to update row in bptee. OldRow=({0}), NewRow=({1}), Error={2}";
				String message = MessageFormat.format(template, new String[] {irwOld.toString(), irwNew.toString(), e.getMessage()});
				DbException x = new DbException(message, e);

				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} finally {
				// Marked dirty even on failure, matching insertRow and deleteRow.
				dirty = true;

				if (performanceEnabled) {
					nano = System.currentTimeMillis() - nano;
					String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.update][").append(filePath).append("]").append(" Updated ibptvalOld='").append(irwOld).append("' ibptvalNew='").append(irwNew).append("' (").append(nano).append("ms used)").toString();
					System.out.println(message);
				}
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Deletes a row from the table.
	 *
	 * @param irwDel
	 *				 the row to delete
	 */
	public final synchronized void deleteRow(BptreeRow irwDel) {
		try {
			if (changeEnabled || infoEnabled) {

				String s1 = irwDel == null ? "ibptval==null" : irwDel.toString();
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.delete][").append(filePath).append("]").append(" Deleting row ... ").append(s1).toString();
				System.out.println(message);
			}

			updateAccessTime();

			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}

			// A row id is required to locate the row; without one the method throws before
			// touching the tree or the dirty flag.
			if (irwDel.getRowId() == null) {
				String message = new StringBuffer().append("[BlockDB.delete][").append(filePath).append("] Cannot delete row because IBptree.RowID is null for ").append(irwDel.toString()).toString();
				throw new DbException(message);
			} else {
				try {
					// Tree first, then index, so the index changes only after the tree removal
					// succeeded.
					bpTree.remove(irwDel);
					if (bpTree.isIndexed()) {
						RowIndex.remove(index, irwDel.getKey(), irwDel);
					}
					
					if (performanceEnabled) {
						nano = System.currentTimeMillis() - nano;
						String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.delete][").append(filePath).append("]").append(" Deleted row. '").append(irwDel).append("' (").append(nano).append("ms used)").toString();
						System.out.println(message);
					}

					if (debugEnabled) {
						String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.delete][").append(filePath).append("]").append(" Deleted '").append(irwDel.toString()).append("' TotalRows='").append(bpTree.getRowCount()).append("'").toString();
						System.out.println(message);
					}
				} catch (DbKeyNotFoundException xx) {
					String message = new StringBuffer().append("[BlockDB.delete] Failed to remove element from bptee. Key not found for ").append(irwDel).toString();
					// Rewrapped as DbKeyNotFoundException rather than a plain DbException, so
					// callers can still tell a missing key from an I/O failure.
					DbException x = new DbKeyNotFoundException(message, xx);

					if (infoEnabled) {
						x.printStackTrace();
					}

					throw x;
				} catch (IOException e) {
					String message = new StringBuffer().append("[BlockDB.delete][IOException] ").append(irwDel).toString();
					DbException x = new DbException(message, e);
					if (infoEnabled) {
						x.printStackTrace();
					}
		
					throw x;
				} finally {
					dirty = true;
				}
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Commits the table if it has been changed.
	 */
	public final synchronized void commit() {
		try {
			if (changeEnabled || infoEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.commit][").append(filePath).append("] Called").toString();
				System.out.println(message);
			}

			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}

			try {
				// Declares the checked exception for the catch clause below.
				if (false) {
					throw (IOException) null;
				}
				// A clean table skips the tree commit and leaves the access time unchanged.
				if (dirty) {
					updateAccessTime();
					bpTree.commit();
				}

				// Reached only when no exception was thrown, so a failed commit keeps dirty true
				// and the next commit or close tries again.
				dirty = false;
			} catch (IOException e) {
				DbException x = new DbException(new StringBuffer().append("[BlockDB.commit] ").append(e.getMessage()).toString(), e);
				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} finally {
				if (performanceEnabled) {
					nano = System.currentTimeMillis() - nano;
					String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.commit][").append(filePath).append("]").append(" Commited (").append(nano).append("ms used)").toString();
					System.out.println(message);
				}
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	public final synchronized void deleteTable() {
		try {
			if (changeEnabled || infoEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.deleteTable][").append(filePath).append("]").append(" Deleting table ...").toString();
				System.out.println(message);
			}

			updateAccessTime();

			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}

			try {
				// Uncommitted changes are rolled back, not saved, before the file is removed.
				closeWithoutCommit();
			} catch (Exception e) {
				DbException x = new DbException("[BlockDB.deleteTable] Failed to delete table", e);
				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} finally {
				try {
					// Declares the checked exception for the catch clause below.
					if (false) {
						throw (IOException) null;
					}
					// This finally block runs even when closing failed, so file deletion is still
					// attempted; a file manager, when present, performs it instead of
					// java.io.File.
					if (fileManager != null) {
						fileManager.deleteFile(dataFile.getPath());
					} else {
						dataFile.delete();
					}
				} catch (IOException e) {
					DbException x = new DbException("[BlockDB.deleteTable] Failed to delete table", e);
					if (infoEnabled) {
						x.printStackTrace();
					}

					throw x;
				} finally {
					if (performanceEnabled) {
						nano = System.currentTimeMillis() - nano;
						String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.deleteTable][").append(filePath).append("]").append(" Deleted table. (").append(nano).append("ms used)").toString();
						System.out.println(message);
					}
				}
			}

			if (changeEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.deleteTable][").append(filePath).append("]").append(" Deleted successfully").toString();
				System.out.println(message);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	public final synchronized void closeWithoutCommit() {
		try {
			// Unlike close, this logs before the closed check, so a repeated call still prints the
			// line.
			if (changeEnabled || infoEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.closeWithoutCommit][").append(filePath).append("]").append(" Closing table ...").toString();
				System.out.println(message);
			}

			if (closed) {
				return;
			}

			updateAccessTime();

			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}

			try {
				// Rollback discards uncommitted changes, the index is emptied, then the tree
				// closes without saving; dirty is left as it was.
				bpTree.rollback();
				index.clear();
				bpTree.close(false);
			} catch (Exception e) {
				DbException x = new DbException("[BlockDB.closeWithoutCommit] Failed to close table", e);
				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} finally {
				closed = true;
				if (performanceEnabled) {
					nano = System.currentTimeMillis() - nano;
					String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.closeWithoutCommit][").append(filePath).append("]").append(" Closed table. (").append(nano).append("ms used)").toString();
					System.out.println(message);
				}
			}

			if (changeEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.closeWithoutCommit][").append(filePath).append("]").append(" Closed successfully").toString();
				System.out.println(message);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	public final synchronized void close() {
		try {
			if (closed) {
				return;
			}

			if (changeEnabled || infoEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.close][").append(filePath).append("]").append(" Closing table ...").toString();
				System.out.println(message);
			}

			updateAccessTime();

			long nano = 0L;
			if (performanceEnabled) {
				nano = System.currentTimeMillis();
			}

			try {
				try {
					// commit re-enters this object's monitor, which Java permits for synchronized
					// methods, and clears dirty itself on success.
					if (dirty) {
						commit();
						dirty = false;
					}
				} finally {
					// In finally so the tree is closed even when the commit throws.
					bpTree.close(false);
				}
			} catch (Exception e) {
				DbException x = new DbException("[BlockDB.close] Failed to close table", e);
				if (infoEnabled) {
					x.printStackTrace();
				}

				throw x;
			} finally {
				closed = true;
				if (performanceEnabled) {
					nano = System.currentTimeMillis() - nano;
					String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.close][").append(filePath).append("]").append(" Closed table. (").append(nano).append("ms used)").toString();
					System.out.println(message);
				}
			}

			if (changeEnabled) {
				String message = new StringBuffer().append(DateFormatter.getTimestamp()).append("[BlockDB.close][").append(filePath).append("]").append(" Closed successfully").toString();
				System.out.println(message);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Marks the table as having been accessed.
	 */
	public final synchronized void markAccessed() {
		
		updateAccessTime();
		// Passes the fresh timestamp down so the tree records the same last access time as this
		// table.
		bpTree.setLastAccessTime(lastAccessTime);
	}

	/**
	 * Updates the last access time and returns the file path of this table.
	 *
	 * @return the file path to this BlockDB table
	 */
	public final String getFilePath() {
		// Not synchronized; reading the path also counts as an access.
		updateAccessTime();
		return filePath;
	}

	public final boolean isActive() {
		// Active while the last access is under 120000 ms old: accessed 60 s ago gives 60000 <
		// 120000, so true; 130 s ago gives false.
		return lastAccessTime > System.currentTimeMillis() - 120000L;
	}

	public final void updateAccessTime() {
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * Returns an Iterator over the indexed rows from the given key, or null if the table is not indexed.
	 *
	 * @param ikyMatch
	 *				 the key to start from
	 * @return the row iterator, or null
	 */
	private final Iterator findRowsFrom(BptreeKey ikyMatch) {
		if (bpTree.isIndexed()) {
			return index.findFrom(ikyMatch);
		} else {
			return null;
		}
	}
	
	/**
	 * These static accessors let other classes in the package reach a table's tree, path, index
	 * and diagnostic switches without public getters.
	 */
	static final BptreeDb getTable(BlockDbTable _this) {
		return _this.bpTree;
	}

	static final boolean isDebugEnabled() {
		return debugEnabled;
	}

	static final String getFilePath(BlockDbTable _this) {
		return _this.filePath;
	}

	static final boolean isInfoEnabled() {
		return infoEnabled;
	}

	static final boolean isPerformanceEnabled() {
		return performanceEnabled;
	}
	
	static final RowIndex getIndex(BlockDbTable _this) {
		return _this.index;
	}

	// Rethrows any exception without having to declare it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
