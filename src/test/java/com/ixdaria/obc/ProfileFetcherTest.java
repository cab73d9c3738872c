/*
 * Runs ProfileFetcher.fetchProfile against a BackupServer started by ServerStandIn.start on the
 * data folder, first with the right password and then with a wrong one; the server is stopped in
 * finally even when an assertion fails.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obc.core.ObcHome;

import backupserver.BackupServer;

class ProfileFetcherTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	@TempDir
	File otherDir;

	/** The fetched profile is saved with its set list; a refused password reaches the caller as itself. */
	@Test
	void fetchSavesTheProfileAndPassesALoginErrorOn() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			ObcHome home = ServerStandIn.home(homeDir, server, "ann", "secret");
			new ProfileFetcher(home).fetchProfile();
			assertTrue(home.getProfileFile().exists());
			assertTrue(Files.readString(new File(home.getProfileFile().getParentFile(), "BsList.ini").toPath()).contains("=BackupSet-1"));
			// The wrong-password attempt uses a second home folder, so it does not start from the
			// profile the first fetch saved in homeDir.
			ObcHome wrong = ServerStandIn.home(otherDir, server, "ann", "wrong");
			assertThrows(InvalidPasswordException.class, () -> new ProfileFetcher(wrong).fetchProfile());
		}
		finally
		{
			server.stop();
		}
	}
}
