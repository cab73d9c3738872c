package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup file of the index keeps its attributes in a 1536-byte header in front of its data; a
 * header too long for that goes to the ".att" file next to it. What is saved is what a backup file
 * opened on the same file reads back.
 */
class BackupFileHeaderTest
{
	@TempDir
	File dir;

	private BackupFile saveAndReload(String clientPath) throws Exception
	{
		File data = new File(dir, "Current/root/data");
		BackupFile file = new BackupFile();
		file.setFile(data);
		file.setClientPath(clientPath);
		file.setBackupJob("20261217120000");
		file.setChecksum(4242L);
		file.setSize(9000L);
		file.saveAttributes(false, null);
		return new BackupFile(data, null);
	}

	@Test
	void attributesSavedInTheHeaderAreReadBack() throws Exception
	{
		BackupFile read = saveAndReload("/home/user/a.txt");

		assertEquals(1536L, new File(dir, "Current/root/data").length());
		assertEquals("/home/user/a.txt", read.getClientPath());
		assertEquals("2026-12-17-12-00-00", read.getBackupJob());
		assertEquals(4242L, read.getChecksum());
		assertEquals(9000L, read.getSize());
	}

	@Test
	void aHeaderTooLongForTheBlockIsReadFromTheAttributeFile() throws Exception
	{
		StringBuffer path = new StringBuffer("/home");
		while (path.length() < 2000)
		{
			path.append("/folder");
		}
		BackupFile read = saveAndReload(path.toString());

		assertTrue(new File(dir, "Current/root/data.att").length() > 2000L);
		assertEquals(path.toString(), read.getClientPath());
		assertEquals(4242L, read.getChecksum());
	}

	@Test
	void aHeaderTooLongForTheBlockIsReadBackByTheHeaderThatWroteIt() throws Exception
	{
		StringBuffer path = new StringBuffer("/home");
		while (path.length() < 2000)
		{
			path.append("/folder");
		}
		File data = new File(dir, "data");
		FileHeader2 header = new FileHeader2(data, new File(dir, "data.att"), 1536, null);
		header.putString("FULLPATH", path.toString());
		header.write();

		header.read();
		assertEquals(path.toString(), header.getString("FULLPATH"));
	}
}
