/*
 * Starts a BackupServer with the account ann and logs in through LoginProfileLoader with three
 * logins. The right one must keep a profile holding one set, BackupSet-1, and write
 * config/Profile.sys. A wrong password throws LoginFailedException with PASSWORD_INCORRECT, and an
 * unknown login throws UserNotFoundException.
 */
package com.ixdaria.obcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.net.BaseRequest;

import backupserver.BackupServer;

class LoginProfileLoaderTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	/**
	 * Uses homeDir as both app and home folder; config must exist before save, and load re-reads
	 * the saved file before the loader runs.
	 */
	private ProjectInfo login(BackupServer server, String login, String password) throws Exception
	{
		new File(homeDir, "config").mkdirs();
		ProjectInfo info = new ProjectInfo(homeDir, homeDir);
		UserConfig config = info.getUserConfig();
		config.setId(login);
		config.setPassword(password);
		config.setProtocol("http");
		config.setHost("127.0.0.1:" + server.getPort());
		config.save();
		config.load();
		new LoginProfileLoader(info).load();
		return info;
	}

	@Test
	void aLoginKeepsTheProfileWithItsBackupSetsAndARefusedOneThrows() throws Exception
	{
		BaseRequest.resetConnector();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", data.getPath()});
		BackupServer server = BackupServer.start(data);
		try
		{
			ProjectInfo info = login(server, "ann", "secret");
			assertEquals(1, info.getUserProfile().getBackupSets().size());
			assertEquals("BackupSet-1", ((BackupSetInfo) info.getUserProfile().getBackupSets().get(0)).getName());
			assertTrue(new File(homeDir, "config" + File.separator + "Profile.sys").isFile());
			// The same homeDir is reused, so each call rewrites the saved login before loading.
			LoginFailedException e = assertThrows(LoginFailedException.class, () -> login(server, "ann", "wrong"));
			assertEquals("PASSWORD_INCORRECT", e.getMessage());
			assertThrows(UserNotFoundException.class, () -> login(server, "bob", "secret"));
		}
		finally
		{
			server.stop();
		}
	}
}
