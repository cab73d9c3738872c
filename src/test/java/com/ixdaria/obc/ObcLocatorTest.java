/*
 * Checks that ObcLocator stores the redirector's answer in a home's host info, through
 * locateByUserName and through fetchLocation, and that an unknown user name ends in
 * UserNotFoundException.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obc.core.ObcHome;

import backupserver.BackupServer;

class ObcLocatorTest
{
	@TempDir
	File data;

	@TempDir
	File homeDir;

	@TempDir
	File otherHomeDir;

	@Test
	void theRedirectorsAnswerBecomesTheHomesServer() throws Exception
	{
		BackupServer server = ServerStandIn.start(data, false);
		try
		{
			ObcHome home = ServerStandIn.home(homeDir, server, "ann", "secret");
			ObcLocator.locateByUserName(home, "ann");
			// the stand-in answers with the address it was reached at
			assertEquals("127.0.0.1", home.getHostInfo().getHostname());
			assertEquals(Integer.toString(server.getPort()), home.getHostInfo().getPort());

			// A second home in its own folder checks that fetchLocation, given no user name, sets
			// the same host as locateByUserName did.
			ObcHome other = ServerStandIn.home(otherHomeDir, server, "ann", "secret");
			ObcLocator.fetchLocation(other);
			assertEquals("127.0.0.1", other.getHostInfo().getHostname());

			ObcHome unknown = ServerStandIn.home(otherHomeDir, server, "bob", "");
			assertThrows(UserNotFoundException.class, () -> ObcLocator.locateByUserName(unknown, "bob"));
		}
		finally
		{
			server.stop();
		}
	}
}
