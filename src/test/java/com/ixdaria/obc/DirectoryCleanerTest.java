/*
 * Tests DirectoryCleaner's versioned naming: each version of a path is an empty file named by
 * getAddName from the path and a time. listFiles picks, for a folder and a time, the version of
 * each original path that counts then. A marker from createDelFile hides the path from its time
 * on.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.ixdaria.afc.util.VersionedFile;

class DirectoryCleanerTest
{
	@TempDir
	Path dir;

	/**
	 * Makes an empty file under the versioned name for name at time; createNewFile must return
	 * true, so two versions that map to one name fail here.
	 */
	private File addVersion(DirectoryCleaner cleaner, String name, long time) throws Exception
	{
		File f = new File(cleaner.getAddName(new File(dir.toFile(), name).getPath(), time));
		assertTrue(f.createNewFile());
		return f;
	}

	@Test
	void listFilesShowsTheLatestVersionAtTheTime() throws Exception
	{
		DirectoryCleaner cleaner = new DirectoryCleaner();
		File first = addVersion(cleaner, "a.txt", 1000000L);
		File second = addVersion(cleaner, "a.txt", 2000000L);

		Collection atSecond = cleaner.listFiles(dir.toFile(), 2000000L);
		assertEquals(1, atSecond.size());
		VersionedFile latest = (VersionedFile) atSecond.iterator().next();
		assertEquals(second, latest.getFile());
		assertEquals(2000000L, latest.getTimestamp());
		assertEquals(new File(dir.toFile(), "a.txt").getPath(), latest.getOriginalPath());

		// At 1500000 the version stamped 2000000 does not count yet, so the one at 1000000 is
		// chosen.
		Collection atFirst = cleaner.listFiles(dir.toFile(), 1500000L);
		assertEquals(first, ((VersionedFile) atFirst.iterator().next()).getFile());
	}

	@Test
	void aDelVersionHidesTheFileAndPlainNamesAreNotTimed() throws Exception
	{
		DirectoryCleaner cleaner = new DirectoryCleaner();
		addVersion(cleaner, "b.txt", 1000000L);
		cleaner.createDelFile(new File(dir.toFile(), "b.txt").getPath(), 2000000L);

		// The del marker at 2000000 is newer than the version at 1000000, so nothing is listed at
		// 3000000; at 1000000 the marker is not yet in force.
		assertEquals(0, cleaner.listFiles(dir.toFile(), 3000000L).size());
		assertEquals(1, cleaner.listFiles(dir.toFile(), 1000000L).size());

		VersionedFile plain = cleaner.parseFileName("notes.txt");
		assertEquals("NORM", plain.getPostfix());
		assertEquals(0L, plain.getTimestamp());
	}
}
