package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import backupserver.BackupServer;

/**
 * A restore of the files the backup server stand-in holds for the set of the account "ann",
 * downloaded through the 5.5 restore requests of GuiRestorer.
 */
class RestoreJobTest
{
	static
	{
		// The native file system library is not here: the code's own switch to its fallback.
		System.setProperty("com.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS", "true");
	}

	@TempDir
	File dir;

	private BackupServer server;

	private File data;

	private String setId;

	@BeforeEach
	void start() throws Exception
	{
		data = new File(dir, "data");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", "/src"});
		server = BackupServer.start(data);
		Matcher m = Pattern.compile("BACKUP_SET ID=\"(\\d+)\"").matcher(Files.readString(new File(data, "users/ann/profile.xml").toPath()));
		m.find();
		setId = m.group(1);
		ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
		sys.setId("ann");
		sys.setPassword("secret");
		sys.setHost("127.0.0.1:" + server.getPort());
		sys.setProtocol("http");
		sys.save();
		backedUp("2026-01-01-10-00-00", "src/a.txt", "old");
		backedUp("2026-01-02-10-00-00", "src/a.txt", "new");
		backedUp("2026-01-02-10-00-00", "src/b/c.txt", "c");
	}

	@AfterEach
	void stop()
	{
		server.stop();
	}

	/**
	 * A file of a backup job as the backup stores it: compressed, not encrypted.
	 */
	private void backedUp(String job, String path, String text) throws Exception
	{
		File f = new File(data, "users/ann/files/" + setId + "/" + job + "/" + path);
		f.getParentFile().mkdirs();
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f)))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String restore(String date) throws Exception
	{
		ObcConfig config = new ObcConfig(new File(dir, "app").getPath(), new File(dir, "home").getPath());
		new RestoreJob(config, "ann", "secret", "", new BackupSetInfo("BackupSet-1", "", setId, "FILE"), "src",
				new File(dir, "out").getPath(), new JobListener(), 0, date, "2026-02-01-00-00-00", true, false, false, false,
				null).startRestore();
		return Files.readString(new File(dir, "out/src/a.txt").toPath());
	}

	@Test
	void restoresTheFilesOfTheLatestJob() throws Exception
	{
		assertEquals("new", restore("Current"));
		assertEquals("c", Files.readString(new File(dir, "out/src/b/c.txt").toPath()));
	}

	@Test
	void restoresTheJobOfTheDateGiven() throws Exception
	{
		assertEquals("old", restore("2026-01-01-12-00"));
	}
}
