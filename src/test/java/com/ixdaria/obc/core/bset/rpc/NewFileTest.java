/*
 * Starts a BackupServer in a temporary data folder, adds the account ann before the start, and
 * points a config.sys at the server's port. It then sends one NewFile request holding a single
 * FileBlock of five bytes through RetryingSender. The test checks the server's reply and the file
 * the server wrote under ann's folder. The server is stopped in the finally block, so a failed
 * assertion still shuts it down.
 */
package com.ixdaria.obc.core.bset.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.encryptedio.RetryingSender;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * The backup engine's new-file request, made the way its file tasks make it (backup set, host,
 * login, job, sequence, context), carries a file's data to the server of config.sys.
 */
class NewFileTest
{
	@TempDir
	File dir;

	@Test
	@Timeout(60)
	void aNewFilesDataIsKeptByTheServer() throws Exception
	{
		File data = new File(dir, "data");
		data.mkdirs();
		// port=0 is the only server setting; the port the server actually uses is read back with
		// getPort() when the host is written to config.sys.
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		// The account is created through the server's command line before start, so ann/secret
		// exists by the time the request logs in.
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", "/src/files"});
		BackupServer server = BackupServer.start(data);
		ServerRequest.resetHttp();
		try
		{
			new File(dir, "home/config").mkdirs();
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
			sys.setId("ann");
			sys.setPassword("secret");
			sys.setHost("127.0.0.1:" + server.getPort());
			sys.setProtocol("http");
			sys.save();
			new File(dir, "app").mkdirs();
			// The home folder passed here is the one whose config/config.sys was just saved, which
			// is how the request finds the host, login and password.
			BackupContext context = new BackupContext(new File(dir, "app").getPath(), new File(dir, "home").getPath());

			// "1001" and the job string reappear as the two folder levels above the client path in
			// the stored file checked at the end.
			BackupBlock request = new NewFile("1001", "127.0.0.1", "ann", "2026-01-01-00-00-00", 0, context);
			// The 5 given as size matches the five bytes appended next.
			FileBlock block = new FileBlock("/docs/a.txt", "2026-01-01-00-00-00", 5, "0", "400", 1, 5, "F", -1, "0", "", "", "", "", "", "",
				"", "", 0, "/docs/a.txt", (byte) 0, "", "", (byte) 0, 0, 1, 5, 0, "/docs/a.txt");
			block.append("hello".getBytes(StandardCharsets.UTF_8), 0, 5);
			request.addFileBlock(block);
			try (InputStream in = new RetryingSender(request).openStream())
			{
				assertEquals("<Reply><OK/></Reply>", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			}
			// The server keeps the data at users/<login>/files/<set>/<job>/<client path>.
			assertEquals("hello", Files.readString(new File(data, "users/ann/files/1001/2026-01-01-00-00-00/docs/a.txt").toPath()));
		}
		finally
		{
			server.stop();
		}
	}
}
