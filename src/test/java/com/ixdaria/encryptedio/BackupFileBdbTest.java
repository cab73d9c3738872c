/*
 * Exercises BackupFileBdb, an on-disk table of FileEntry rows keyed by BackupFileKey, in a
 * temporary folder. The tests cover key order after reopen, get and put of a changed row, ranged
 * iteration, remove and findFirst, and the lock that keeps a second opener out. open builds every
 * table with the same name and sizes and differs only in the create flag. entry builds rows that
 * differ only by type and path, so key order depends on those two alone.
 */
package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupFileBdbTest {

	private static FileEntry entry(String type, String path) {
		// Job, time, file size (100) and set are the same for every row.
		return new FileEntry(null, type, "2024-01-02-03-04-05", path, "1700000000000", 7L, "AES", true, "400", 100L, 90L,
				"Current", 0, 0, "", "", "", "", "", "", "", "rw", "", "90", "", 1L, 0L, -1L, false, -1L, "");
	}

	private static BackupFileBdb open(File dir, boolean create) {
		// A create flag of true makes the table, and false opens one that already exists.
		return new BackupFileBdb(null, dir, "index", BackupFileKey.class, FileEntry.class, create, true, "rw", 128, 64,
				(short) 64, 19, (byte) 9, 16, 1);
	}

	private static void put(BackupFileBdb bdb, FileEntry e) {
		bdb.put(new BackupFileKey("Current", e), e);
	}

	/** The index of a backup set keeps its entries, in key order, across close and reopen. */
	@Test
	void entriesSurviveReopenInKeyOrder(@TempDir Path dir) {
		BackupFileBdb bdb = open(dir.toFile(), true);
		// Inserted out of order; iteration must still give the folder C:\data first, then a.txt,
		// then b.txt.
		put(bdb, entry("F", "C:\\data\\b.txt"));
		put(bdb, entry("T", "C:\\data"));
		put(bdb, entry("F", "C:\\data\\a.txt"));
		bdb.close();

		bdb = open(dir.toFile(), false);
		Iterator it = bdb.iterator();
		FileEntry first = (FileEntry) it.next();
		assertEquals("C:\\data", first.getFullPath());
		// A row read back carries its own key, equal to one rebuilt from it.
		assertEquals(new BackupFileKey("Current", first), first.getKey());
		assertEquals("C:\\data\\a.txt", ((FileEntry) it.next()).getFullPath());
		assertEquals("C:\\data\\b.txt", ((FileEntry) it.next()).getFullPath());
		assertFalse(it.hasNext());
		bdb.close();
	}

	/** A row read back and put under itself replaces the stored one; ranges honour excludeMax; remove drops it. */
	@Test
	void updateRangeAndRemove(@TempDir Path dir) {
		BackupFileBdb bdb = open(dir.toFile(), true);
		FileEntry a = entry("F", "C:\\a");
		FileEntry b = entry("F", "C:\\b");
		put(bdb, a);
		put(bdb, b);
		BackupFileKey ka = new BackupFileKey("Current", a);
		BackupFileKey kb = new BackupFileKey("Current", b);

		FileEntry read = (FileEntry) bdb.get(ka);
		read.setFileSize(5L);
		// get returns a separate object: changing read leaves the stored size at 100 until it is
		// put.
		assertEquals(100L, ((FileEntry) bdb.get(ka)).getFileSize());
		// The row read back serves as its own key because it carries one.
		bdb.put(read, read);
		assertEquals(5L, ((FileEntry) bdb.get(ka)).getFileSize());

		// With excludeMax true the range stops before kb, so only a is returned; with false, both
		// rows are.
		Iterator it = bdb.iterator(ka, kb, true);
		assertEquals("C:\\a", ((FileEntry) it.next()).getFullPath());
		assertFalse(it.hasNext());
		assertEquals(2, countRows(bdb.iterator(ka, kb, false)));

		bdb.remove(read);
		assertNull(bdb.get(ka));
		// findFirst gives the first row at or after ka, which is b once a has been removed.
		assertEquals("C:\\b", ((FileEntry) bdb.findFirst(ka)).getFullPath());
		// A new entry that was never read serves as the key here, and the put throws.
		assertThrows(RuntimeException.class, () -> bdb.put(entry("F", "C:\\c"), entry("F", "C:\\c")));
		bdb.close();
	}

	/** A table whose lock another instance touched within two minutes is not opened again. */
	@Test
	void activeLockKeepsOthersOut(@TempDir Path dir) {
		BackupFileBdb bdb = open(dir.toFile(), true);
		// After the commit, a second open is refused while this instance still holds the table.
		bdb.commit();
		assertThrows(RuntimeException.class, () -> open(dir.toFile(), false));
		bdb.close();
		// Once the table is closed it opens again.
		open(dir.toFile(), false).close();
	}

	/** A reader's close leaves the lock of a writer that opened after it, which keeps others out. */
	@Test
	void aReadersCloseKeepsTheWritersLock(@TempDir Path dir) {
		open(dir.toFile(), true).close();
		// The reader opens in mode "r" before the writer opens.
		BackupFileBdb reader = new BackupFileBdb(null, dir.toFile(), "index", BackupFileKey.class, FileEntry.class, false, true,
				"r", 128, 64, (short) 64, 19, (byte) 9, 16, 1);
		BackupFileBdb writer = open(dir.toFile(), false);
		// The reader's close must leave the writer's lock in place, so the next open still fails.
		reader.close();
		assertThrows(RuntimeException.class, () -> open(dir.toFile(), false));
		writer.close();
	}

	private static int countRows(Iterator it) {
		int n = 0;
		for (; it.hasNext(); it.next())
			n++;
		return n;
	}
}
