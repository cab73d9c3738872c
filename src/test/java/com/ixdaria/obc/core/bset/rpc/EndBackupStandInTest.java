/*
 * Sends EndBackup straight to a backup server started on a temp folder, using a CoreConfig that
 * holds the server address and the password, and reads the first line of the reply. A known user
 * gets an OK reply and a line in the set's log. An unknown user gets a USER_NOT_EXIST error.
 */
package com.ixdaria.obc.core.bset.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.net.BaseRequest;
import com.ixdaria.net.ConnectionSettings;
import com.ixdaria.net.ServerAddress;
import com.ixdaria.obc.core.CoreConfig;

import backupserver.BackupServer;

/**
 * The end of a backup, told to the backup server stand-in.
 */
class EndBackupStandInTest
{
	@TempDir
	File data;

	/**
	 * Vendor acme, set 1 and job job1 stay fixed, and only the user and password change. The reply
	 * stream is closed after its first line is read.
	 */
	private String end(BackupServer server, String user, String password) throws Exception
	{
		CoreConfig cfg = new CoreConfig(new ConnectionSettings(new ServerAddress("http", "127.0.0.1", Integer.toString(server.getPort())), null, null), password);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new EndBackup("acme", "1", "job1", user, 1, "0", cfg).send())))
		{
			return in.readLine();
		}
	}

	@Test
	void theEndIsLoggedForTheSetAndAnUnknownUserIsRefused() throws Exception
	{
		BaseRequest.resetConnector();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret"});
		BackupServer server = BackupServer.start(data);
		try
		{
			assertEquals("<Reply><OK/></Reply>", end(server, "ann", "secret"));
			// Set id 1 gives the log file logs/1.log under the user's folder.
			assertTrue(Files.readString(new File(data, "users/ann/logs/1.log").toPath()).contains(" EndBackup "));
			assertEquals("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>", end(server, "bob", "secret"));
		}
		finally
		{
			server.stop();
		}
	}
}
