/*
 * Starts a BackupServer in a temporary data folder with user ann, points a config.sys at its port,
 * sends one five-byte block through UpdatedFile, and checks both the OK reply and the file written
 * under the set's job folder.
 */
package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.FileBlock;

import backupserver.BackupServer;

/**
 * The UpdatedFile request posts its file blocks to the server of config.sys, which keeps them as
 * the backup set's data.
 */
class UpdatedFileTest
{
	@TempDir
	File dir;

	@Test
	@Timeout(60)
	void anUpdatedFileIsKeptByTheServer() throws Exception
	{
		File data = new File(dir, "data");
		data.mkdirs();
		// Port 0 leaves the choice of port to the system; getPort gives the one in use when
		// config.sys is written.
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", "/src/files"});
		BackupServer server = BackupServer.start(data);
		ServerRequest.resetProvider();
		try
		{
			new File(dir, "home/config").mkdirs();
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
			sys.setHost("127.0.0.1:" + server.getPort());
			sys.setProtocol("http");
			sys.save();
			new File(dir, "app").mkdirs();
			BackupContext context = new BackupContext(new File(dir, "app").getPath(), new File(dir, "home").getPath());

			// The user, password, set id 1001 and job timestamp given here must match the folder
			// checked at the end, users/ann/files/1001/ followed by the job.
			UpdatedFile request = new UpdatedFile("ann", "secret", "1001", "2026-01-01-00-00-00", 1, context);
			FileBlock block = new FileBlock("/docs/a.txt", "2026-01-01-00-00-00", 5, "", "", 1, 5, "F", 0, "0", "", "", "", "", "", "", "",
				"", 0, "", (byte) 0, "", "", (byte) 0, 0, 1, 5, 0, "/docs/a.txt");
			// The block carries the five bytes of hello, matching the sizes of 5 given in its
			// constructor.
			block.append("hello".getBytes(StandardCharsets.UTF_8), 0, 5);
			request.addFile(block);
			// The reply read from the block stream must contain an OK element before the stored
			// file is checked.
			try (InputStream in = request.openBlockStream())
			{
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<OK/>"));
			}
			assertEquals("hello", Files.readString(new File(data, "users/ann/files/1001/2026-01-01-00-00-00/docs/a.txt").toPath()));
		}
		finally
		{
			// Stopping in finally frees the server's port even when an assertion fails.
			server.stop();
		}
	}
}
