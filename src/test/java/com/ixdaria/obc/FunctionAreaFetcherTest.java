package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obx.cxp.FunctionAreaObc;
import com.ixdaria.obx.cxp.FunctionAreaSettingObc;

import backupserver.BackupServer;

class FunctionAreaFetcherTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	@Test
	void theAreasComeFromTheServersSettings() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			// The four letters of YYNN stand in order for show read, enable read, show write and
			// enable write, as the assertions below read them. An id absent from the file gives
			// null.
			Files.writeString(new File(data, "function-areas.properties").toPath(), "restore=YYNN\n");
			FunctionAreaSettingObc setting = FunctionAreaFetcher.fetchFunctionArea(ServerStandIn.home(homeDir, server, "ann", "secret"));
			FunctionAreaObc area = setting.getFunctionAreaById("restore");
			assertTrue(area.isShowRead() && area.isEnableRead());
			assertFalse(area.isShowWrite() || area.isEnableWrite());
			assertNull(setting.getFunctionAreaById("backup"));
		}
		finally
		{
			server.stop();
		}
	}
}
