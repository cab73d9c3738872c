package com.ixdaria.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import backupserver.BackupServer;

/**
 * Locating a user's server on the backup server stand-in (in-process, temp data folder with one
 * account made by its adduser step).
 */
class ObsrLocateRequestTest
{
	@TempDir
	File data;

	static String locate(int port, String login) throws IOException
	{
		BaseRequest.resetConnector();
		ConnectionConfig config = new ConnectionConfig(Map.of("PROTOCOL", "http", "HOST", "127.0.0.1:" + port));
		try (InputStream in = new ObsrLocateRequest(config, login, "OBM").openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		finally
		{
			BaseRequest.resetConnector();
		}
	}

	@Test
	void locatesAKnownUserOnThisServerAndNoOtherUser() throws IOException
	{
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann lee", "secret", data.getPath()});
		BackupServer server = BackupServer.start(data);
		try
		{
			String reply = locate(server.getPort(), "ann lee");
			assertTrue(reply.contains("name=\"rsv-hostname\" data=\"127.0.0.1\""), reply);
			assertTrue(reply.contains("name=\"rsv-port\" data=\"" + server.getPort() + "\""), reply);
			assertEquals("<Reply><NO_SUCH_USER/></Reply>\n", locate(server.getPort(), "bob"));
		}
		finally
		{
			server.stop();
		}
	}
}
