/*
 * Starts a backup server on a temp data folder with the user ann, writes the client's config.sys
 * with the login and the server's host and port, and builds a BackupContext over an app folder and
 * a home folder. EndBackup, told the end of a job the way the backup set task tells it, must log
 * it through that context. The server must then have written an EndBackup line into the set's log
 * file.
 */
package com.ixdaria.obc.core.bset.rpc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.net.BaseRequest;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * The end of a backup job, told the way the backup set task tells it (login, set, job and the
 * context), reaches the server of config.sys and is logged for the set.
 */
class EndBackupContextTest
{
	@TempDir
	File dir;

	@Test
	@Timeout(60)
	void theEndOfAJobIsLoggedForTheSetOnTheServerOfTheContext() throws Exception
	{
		File data = new File(dir, "data");
		data.mkdirs();
		// With port=0 the server runs on whatever port it gets, and getPort reads that port back
		// for config.sys.
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret"});
		BackupServer server = BackupServer.start(data);
		BaseRequest.resetConnector();
		try
		{
			new File(dir, "home/config").mkdirs();
			// The context reads the client settings from config/config.sys under the home folder
			// it is given, so that folder is created before save.
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
			sys.setId("ann");
			sys.setPassword("secret");
			sys.setHost("127.0.0.1:" + server.getPort());
			sys.setProtocol("http");
			sys.save();
			new File(dir, "app").mkdirs();
			BackupContext context = new BackupContext(new File(dir, "app").getPath(), new File(dir, "home").getPath());

			// log returns true when the end is recorded, and set id 1001 names the log file
			// users/ann/logs/1001.log checked next.
			assertTrue(new EndBackup("ann", "secret", "1001", "2026-01-01-00-00-00", 0, "BS_STOP_SUCCESS", context).log(new BackupSetEvent()));
			assertTrue(Files.readString(new File(data, "users/ann/logs/1001.log").toPath()).contains(" EndBackup "));
		}
		finally
		{
			server.stop();
		}
	}
}
