/*
 * Asks a server started by ServerStandIn.start whether a login exists. The name ann, added there,
 * passes without error, and bob, never added, makes checkUserExists throw UserNotFoundException.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import backupserver.BackupServer;

class UserExistenceCheckerTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	@Test
	void aKnownUserPassesAndAnUnknownOneIsNotFound() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			// The home itself logs in as ann, and only the name being checked changes.
			com.ixdaria.obc.core.ObcHome home = ServerStandIn.home(homeDir, server, "ann", "secret");
			new UserExistenceChecker(home, "ann").checkUserExists();
			assertThrows(UserNotFoundException.class, () -> new UserExistenceChecker(home, "bob").checkUserExists());
		}
		finally
		{
			server.stop();
		}
	}
}
