package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileEntryTest {

	private static FileEntry entry(String type, String job, String path) {
		return new FileEntry(null, type, job, path, "1700000000000", 7L, "AES", true, "400", 100L, 90L, "Current", 0, 0,
				job, "", "", "", "", "", "", "rw", "", "90", "", 1L, 0L, -1L, false, -1L, "");
	}

	/** The header written over the start of a data file reads back as the same entry. */
	@Test
	void headerReadsBack(@TempDir Path dir) throws Exception {
		File f = dir.resolve("123.2024-01-02-03-04-05.lda").toFile();
		FileEntry e = entry("LD", "2024-01-02-03-04-05", "C:\\data\\a.txt");
		e.setTarget("Current,2024-01-01-00-00-00,QzpcZGF0YVxhLnR4dA==,F");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.write(new byte[FileEntry.HEADER_SIZE + 10]);
			raf.seek(0);
			e.writeHeader(false, raf);
		}
		assertEquals(FileEntry.HEADER_SIZE + 10, f.length());

		FileEntry r = new FileEntry(f, null);
		assertEquals("LD", r.getType());
		assertEquals(7, r.getTypeCode());
		assertEquals("C:\\data\\a.txt", r.getFullPath());
		assertEquals("a.txt", r.getName());
		assertEquals(20240102030405L, r.getLongBackupJob());
		assertEquals(100L, r.getFileSize());
		assertEquals("rw", r.getFilePermission());
		assertTrue(r.isLink2Full());
		assertEquals(f, r.getFile());
	}

	/** An entry read from the index, which knows only its set's folder, reads its own data file. */
	@Test
	void anIndexEntryReadsItsDataFile(@TempDir Path dir) throws Exception {
		FileEntry stored = entry("F", "2024-01-02-03-04-05", "C:\\data\\a.txt");
		stored.setBSetPath(dir.toString());
		File f = stored.getFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });

		FileEntry e = entry("F", "2024-01-02-03-04-05", "C:\\data\\a.txt");
		e.setBSetPath(dir.toString());
		try (InputStream in = e.getInputStream()) {
			assertEquals(3, in.readAllBytes().length);
		}
	}

	/** Directories sort before files, and the path bounds enclose the entries of their path. */
	@Test
	void comparatorOrder() {
		BackupFileComparator c = new BackupFileComparator(true);
		FileEntry dir = entry("T", "2024-01-02-03-04-05", "C:\\data");
		FileEntry full = entry("F", "2024-01-02-03-04-05", "C:\\a");
		FileEntry checksum = entry("C", "2024-01-02-03-04-05", "C:\\a");

		assertTrue(c.compare(dir, full) < 0);
		assertTrue(c.compare(FileEntry.getPathMin("C:\\data", "T"), dir) < 0);
		assertTrue(c.compare(dir, FileEntry.getPathMax("C:\\data", "T")) < 0);
		assertTrue(c.compare(checksum, full) < 0);
		assertEquals("C:\\data", FileEntry.getParent("C:\\data\\a.txt"));
		assertEquals("C:\\", FileEntry.getParent("C:\\data"));
	}

	/** Two entries of one path and type from different jobs order the same way either way round. */
	@Test
	void comparatorIsAntisymmetric() {
		BackupFileComparator c = new BackupFileComparator(true);
		FileEntry older = entry("FT", "2024-01-02-03-04-05", "C:\\a");
		FileEntry newer = entry("FT", "2024-01-03-03-04-05", "C:\\a");

		assertTrue(c.compare(older, newer) < 0);
		assertTrue(c.compare(newer, older) > 0);
	}
}
