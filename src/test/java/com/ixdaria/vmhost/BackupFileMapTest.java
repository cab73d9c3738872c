/*
 * Puts one BackupFileKey into a BackupFileMap stored under the temporary folder, closes it and
 * opens the map again from the same folder. The test then checks that the key is found and that
 * the key read back compares equal to a freshly parsed one and before a key with a later path.
 */
package com.ixdaria.vmhost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupFileMapTest
{
	@TempDir
	Path dir;

	@Test
	void keysAreParsedAgainWhenTheMapIsReopened() throws Exception
	{
		String key = "S+002+1+/a/b.txt+123+3";
		BackupFileMap map = BackupFileMap.open(dir.toFile(), "index", BackupFileKey.class, BaseRecord.class, true);
		map.put(new BackupFileKey(key), new BaseRecord("x"));
		// The map is closed before it is opened again, so the reopened map reads what this one
		// wrote to the folder.
		map.close();

		BackupFileMap reopened = BackupFileMap.open(dir.toFile(), "index", BackupFileKey.class, BaseRecord.class, false);
		assertTrue(reopened.containsKey(new BackupFileKey(key)));
		Iterator rows = reopened.iterator();
		BackupFileKey read = (BackupFileKey) ((BaseRecord) rows.next()).getKey();
		// compareKeys looks only at the fields parseKey fills from the key string.
		assertEquals(0, read.compareKeys(new BackupFileKey(key)));
		// This key differs only in its path part, b.txt against c.txt, and it compares as greater,
		// so that part takes part in the ordering.
		assertTrue(read.compareKeys(new BackupFileKey("S+002+1+/a/c.txt+123+3")) < 0);
		reopened.close();
	}
}
