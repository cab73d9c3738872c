package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class BackupFileFilterTest
{
	private static BackupFileEntry entry(String type, String path, String mailId, String to, String subject)
	{
		return new BackupFileEntry(null, type, "2024-01-02-03-04-05", path, "0", -1L, "", true, "",
				0L, 0L, "", 0, 0, "", mailId, "", to, subject, "", "", "", "", "0", "");
	}

	/** A restore filter on directories matches an entry by the last element of its path. */
	@Test
	void directoryMatchedByName()
	{
		BackupFileFilter filter = new BackupFileFilter(true, "Docs*", "startWith", "toDir", Locale.US, "File");
		assertTrue(filter.accepts(entry("T", "C:\\Users\\Docs2024\\", "", "", "")));
		assertFalse(filter.accepts(entry("T", "C:\\Docs\\Other", "", "", "")));
		// include mode lets only directories and mail items through
		assertFalse(filter.accepts(entry("F", "C:\\Docs\\a.txt", "", "", "")));
	}

	/** A mail item (it has a message id) is matched on its subject or its recipient. */
	@Test
	void mailItemMatchedBySubjectOrRecipient()
	{
		BackupFileFilter filter = new BackupFileFilter(true, "*report*", "contains", "toFile", Locale.US, "Microsoft Exchange Mail");
		assertTrue(filter.accepts(entry("F", "Inbox\\m1", "<1@x>", "boss", "monthly report")));
		assertTrue(filter.accepts(entry("F", "Inbox\\m2", "<2@x>", "report-list", "hello")));
		assertFalse(filter.accepts(entry("F", "Inbox\\m3", "<3@x>", "boss", "hello")));
	}
}
