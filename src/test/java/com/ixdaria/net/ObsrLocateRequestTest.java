package com.ixdaria.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obx.cxp.RdrObc;

import backupserver.BackupServer;

/**
 * Locating a user's server on the backup server stand-in (in-process, temp data folder with one
 * account made by its adduser step).
 */
class ObsrLocateRequestTest
{
	@TempDir
	File data;

	static RdrObc locate(int port, String login) throws IOException
	{
		BaseRequest.resetConnector();
		try
		{
			return RdrObc.getNewInstance(login, "", "http", "127.0.0.1", port);
		}
		finally
		{
			BaseRequest.resetConnector();
		}
	}

	@Test
	void locatesAKnownUserOnThisServerAndNoOtherUser() throws IOException
	{
		// port=0 lets the server take a free port, which getPort reads back.
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann lee", "secret", data.getPath()});
		BackupServer server = BackupServer.start(data);
		try
		{
			RdrObc located = locate(server.getPort(), "ann lee");
			assertEquals("http", located.getProtocol());
			assertEquals("127.0.0.1", located.getHostname());
			assertEquals(server.getPort(), located.getPort());
			// On the same server, a login that was never added fails and is not sent anywhere
			// else.
			assertThrows(RdrObc.NoSuchUserException.class, () -> locate(server.getPort(), "bob"));
		}
		finally
		{
			server.stop();
		}
	}
}
