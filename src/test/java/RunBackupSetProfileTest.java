import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * RunBackupSet's first steps against the backup server stand-in: the profile fetched with the login
 * of config.sys, and the backup set found in it by name.
 */
class RunBackupSetProfileTest
{
	@TempDir
	File dir;

	/**
	 * Each call rewrites the same config.sys with the given password and the server's real port,
	 * then returns a context of the app and home folders.
	 */
	private BackupContext context(BackupServer server, String password) throws Exception
	{
		File config = new File(dir, "home/config");
		config.mkdirs();
		ConfigurationFile sys = new ConfigurationFile(new File(config, "config.sys"));
		sys.setId("ann");
		sys.setPassword(password);
		sys.setHost("127.0.0.1:" + server.getPort());
		sys.setProtocol("http");
		sys.save();
		new File(dir, "app").mkdirs();
		return new BackupContext(new File(dir, "app").getPath(), new File(dir, "home").getPath());
	}

	@Test
	@Timeout(60)
	void theBackupSetComesFromTheServersProfileAndAWrongPasswordStopsAtOnce() throws Exception
	{
		File data = new File(dir, "data");
		data.mkdirs();
		// With port 0 the server picks a free port, which getPort reports afterwards.
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		// The account is added to the data folder before the server starts from it.
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", "/src/files"});
		BackupServer server = BackupServer.start(data);
		ServerRequest.resetHttp();
		try
		{
			BackupContext ctx = context(server, "secret");
			BackupSetUtils.fetchProfileWithRetry(ctx);
			BackupSet set = BackupSetUtils.findBackupSet(ctx, "BackupSet-1");
			assertEquals("/src/files", set.getSelectedSources().get(0));
			assertTrue(ctx.getProfileFile().isFile());

			// The new context overwrites config.sys with "wrong", so the fetch must throw within
			// the 60-second limit.
			assertThrows(PasswordIncorrectException.class, () -> BackupSetUtils.fetchProfileWithRetry(context(server, "wrong")));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
