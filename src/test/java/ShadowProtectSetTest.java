import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * RunBackupSet on a ShadowProtect bare metal set, as a user runs it: off Windows the spool stops
 * in the code's own error (there is no Windows helper), and the upload still sends the set's spool
 * folder to the backup server stand-in through the requests of that set type, and logs the job's end.
 */
class ShadowProtectSetTest
{
	@TempDir
	File dir;

	@Test
	@Timeout(120)
	void theSpoolFolderReachesTheServer() throws Exception
	{
		File data = new File(dir, "data");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", "/src"});
		// a paid account with the ShadowProtect module; the client counts this computer as a NAS,
		// which needs the NAS client module
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"TRIAL\"", "TYPE=\"PAID\"")
			.replace("ENABLED_SHADOWPROTECT_BARE_METAL=\"N\"", "ENABLED_SHADOWPROTECT_BARE_METAL=\"Y\"")
			.replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("</ROOT>", "<BACKUP_SET ID=\"90\" NAME=\"bm\" TYPE=\"ShadowProtect Bare Metal\" TEMP_DIR=\"" + dir + "/temp\"><SEL-SOURCE>C:</SEL-SOURCE></BACKUP_SET></ROOT>"));
		BackupServer server = BackupServer.start(data);
		try
		{
			new File(dir, "app").mkdirs();
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
			sys.setId("ann");
			sys.setPassword("secret");
			sys.setHost("127.0.0.1:" + server.getPort());
			sys.setProtocol("http");
			sys.save();
			// the profile a login leaves in the user's settings, which the tool starts from
			ServerRequest.resetHttp();
			BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + new File(dir, "user"), "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true",
				"-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "RunBackupSet", dir + "/app", "bm", "DATABASE", dir + "/home")
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
			try (OutputStream in = p.getOutputStream())
			{
				in.write("y\n".getBytes());
			}
			assertTrue(p.waitFor(90, TimeUnit.SECONDS));
			String out = Files.readString(new File(dir, "out.txt").toPath());
			File[] jobs = new File(data, "users/ann/files/90").listFiles((d, name) -> new File(d, name + "/spool").isDirectory());
			assertTrue(jobs != null && jobs.length == 1, out);
			// the end of the job is logged on the set's server log
			assertTrue(Files.readString(new File(data, "users/ann/logs/90.log").toPath()).contains(" EndBackup "), out);
		}
		finally
		{
			server.stop();
		}
	}
}
