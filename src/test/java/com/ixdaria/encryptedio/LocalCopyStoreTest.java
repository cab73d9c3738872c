package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.obc.core.bset.file.LocalBackupSessionFactory;

/**
 * The file store of a local copy, opened the way the backup opens it: a folder entry written to
 * it is found again and listed under its parent.
 */
class LocalCopyStoreTest
{
	@TempDir
	File dest;

	@Test
	void aFolderEntryIsFoundAndListed() throws Exception
	{
		LocalBackupSessionFactory stores = new LocalBackupSessionFactory();
		BackupFileSystem2 store = (BackupFileSystem2) stores.open(new File(dest, "alice").getPath(), "1234567890",
		    "Set", "rw", new EventHandler());
		assertEquals(new File(dest, "alice/files/1234567890"), store.getHome());

		store.createDirectoryEntry("Current", "/docs", "2026-01-02-03-04-05");
		assertNotNull(store.findBackupFile("Current", "/docs", "T", ""));
		Collection listed = store.listFiles("/", new FileSelectionFilter(), 0, -1, "", false).getEntries();
		assertEquals("/docs", ((FileEntry) listed.iterator().next()).getFullPath());
		stores.close(store);
	}
}
