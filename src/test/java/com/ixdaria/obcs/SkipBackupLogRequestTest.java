/*
 * Sends a SkipBackupLogRequest for set "1" to a BackupServer that has the account ann and reads
 * the first line of the reply. The right password gives OK and a log file users/ann/logs/1.log on
 * the server. A wrong password gives a ROOT/USER error element.
 */
package com.ixdaria.obcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.TolerantGzipInputStream;
import com.ixdaria.net.BaseRequest;

import backupserver.BackupServer;

class SkipBackupLogRequestTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	/**
	 * Only the first line of the reply is read; closing the reader in finally also closes the
	 * streams it wraps.
	 */
	private String skip(ProjectInfo info, String login, String password) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(new TolerantGzipInputStream(new SkipBackupLogRequest(login, password, "1", info).getResponseStream())));
		try
		{
			return reader.readLine();
		}
		finally
		{
			reader.close();
		}
	}

	@Test
	void aSkippedBackupIsLoggedForItsSet() throws Exception
	{
		BaseRequest.resetConnector();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret"});
		BackupServer server = BackupServer.start(data);
		try
		{
			new File(homeDir, "config").mkdirs();
			ProjectInfo info = new ProjectInfo(homeDir, homeDir);
			// Only the host comes from the user config; login and password go to the request
			// directly.
			info.getUserConfig().setHost("127.0.0.1:" + server.getPort());
			assertEquals("<Reply><OK/></Reply>", skip(info, "ann", "secret"));
			assertTrue(new File(data, "users/ann/logs/1.log").isFile());
			// A refused login answers with the profile-style ROOT/USER error, not a Reply element.
			assertEquals("<ROOT><USER ERROR=\"PASSWORD_INCORRECT\"/></ROOT>", skip(info, "ann", "wrong"));
		}
		finally
		{
			server.stop();
		}
	}
}
