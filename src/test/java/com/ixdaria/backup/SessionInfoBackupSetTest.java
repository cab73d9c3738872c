package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SessionInfoBackupSetTest
{
	@Test
	void profileSetIsFoundByIdOrNameAndSelectsItsPaths() throws Exception
	{
		SessionInfo info = new SessionInfo();
		info.loadProfile(new ByteArrayInputStream(("<ROOT><USER TYPE=\"PAID\"/><BACKUP_SET ID=\"11\" NAME=\"Docs\" TYPE=\"FILE\">"
			+ "<SEL-SOURCE>/data</SEL-SOURCE><DESEL-SOURCE>/data/tmp</DESEL-SOURCE></BACKUP_SET></ROOT>").getBytes(StandardCharsets.UTF_8)));
		BackupSet set = info.getBackupSet("Docs");
		assertSame(set, info.getBackupSet("11"));
		assertNull(info.findBackupSet("Other"));
		assertTrue(set.isSelected("/data/x"));
		assertFalse(set.isSelected("/data/tmp/y"));
		assertFalse(set.isSelected("/other"));
	}
}
