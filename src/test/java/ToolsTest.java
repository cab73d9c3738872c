import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreJob;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * The command-line tools, each run from its main in a JVM of its own, against the backup server
 * stand-in with the account "ann" and its backup set "BackupSet-1".
 */
class ToolsTest
{
	static
	{
		// the code's own switches to its pure Java file access, for the restore run here
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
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
		assertTrue(m.find());
		setId = m.group(1);
		new File(dir, "app").mkdirs();
		home(new File(dir, "home"));
	}

	@AfterEach
	void stop()
	{
		server.stop();
	}

	/**
	 * A user settings home whose config.sys logs in as ann on the stand-in.
	 */
	private String home(File home) throws Exception
	{
		ConfigurationFile sys = new ConfigurationFile(new File(home, "config/config.sys"));
		sys.setId("ann");
		sys.setPassword("secret");
		sys.setHost("127.0.0.1:" + server.getPort());
		sys.setProtocol("http");
		sys.save();
		return home.getPath();
	}

	/**
	 * A backed-up file of the set in the stand-in's data, in the backup job of the given ID.
	 */
	private File backedUp(String job, String path) throws Exception
	{
		File f = new File(data, "users/ann/files/" + setId + "/" + job + "/" + path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), path);
		return f;
	}

	/**
	 * Runs the tool with the user home in the temp folder; returns what it printed.
	 */
	private String run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "-Duser.home=" + new File(dir, "user")));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "stdout.txt");
		File err = new File(dir, "stderr.txt");
		Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		// RunBackupSet asks whether to run on this computer
		try (java.io.OutputStream in = p.getOutputStream())
		{
			in.write("y\n".getBytes());
		}
		if (!p.waitFor(60, TimeUnit.SECONDS))
		{
			p.destroyForcibly().waitFor();
		}
		assertEquals(0, p.exitValue(), Files.readString(err.toPath()));
		return Files.readString(out.toPath());
	}

	@Test
	void listBackupSetPrintsTheAccountsSets() throws Exception
	{
		assertEquals("BackupSet Name= BackupSet-1, ID= " + setId + "\n", run("ListBackupSet", dir + "/app", dir + "/home"));
	}

	/**
	 * The set's files as its latest job leaves them: with those an earlier job backed up and the
	 * latest did not send again.
	 */
	@Test
	void listBackupSetFilesPrintsEveryFileOfTheSet() throws Exception
	{
		backedUp("2026-01-01-10-00-00", "src/old.txt");
		backedUp("2026-01-02-10-00-00", "src/a/new.txt");
		assertEquals("src/a/new.txt\nsrc/old.txt\n", run("ListBackupSetFiles", dir + "/app", "BackupSet-1", dir + "/home"));
	}

	@Test
	void listBackupJobPrintsEveryJobOfTheSet() throws Exception
	{
		backedUp("2026-01-01-10-00-00", "src/a.txt");
		backedUp("2026-01-02-09-30-00", "src/a.txt");
		backedUp("2026-01-02-10-00-00", "src/a.txt");
		assertEquals("BackupSet-1 [" + setId + "]\n2026-01-01-10-00-00\n2026-01-02-09-30-00\n2026-01-02-10-00-00\n",
			run("ListBackupJob", dir + "/app", "BackupSet-1", dir + "/home"));
	}

	@Test
	void listConfigurationFilePrintsAndExportsTheSettings() throws Exception
	{
		String printed = run("ListConfigurationFile", dir + "/home");
		assertEquals("HOST=127.0.0.1:" + server.getPort() + "\nID=ann\nPROTOCOL=http\nPWD=secret\n", printed);
		run("ListConfigurationFile", dir + "/home", dir + "/config.txt");
		assertEquals(printed, Files.readString(new File(dir, "config.txt").toPath()));
	}

	/**
	 * A setting longer than 255 bytes (a set's encryption settings with a long key) is read back as
	 * saved, and so are the others.
	 */
	@Test
	void listConfigurationFilePrintsASettingLongerThan255Bytes() throws Exception
	{
		ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
		sys.load();
		String key = "k".repeat(300);
		sys.setBackupSetConfig(setId, new CryptoSettings(key, "AES", "CBC", "PKCS7Padding", 256));
		sys.save();
		assertEquals("BSET-" + setId + "=PKCS7Padding,AES-256,CBC," + key + "\nHOST=127.0.0.1:" + server.getPort() + "\nID=ann\nPROTOCOL=http\nPWD=secret\n",
			run("ListConfigurationFile", dir + "/home"));
	}

	/**
	 * The purge logs in with the settings of the application's default user home; one the server
	 * refuses (a wrong password, a set the account doesn't have) says why and drops nothing.
	 */
	@Test
	void purgeBackupSetCmdDropsTheSetsBackupData() throws Exception
	{
		String defaultHome = new File(new BackupContext(dir + "/app", dir + "/home").getDefaultDataPath()).getName();
		home(new File(dir, "user/" + defaultHome));
		File f = backedUp("2026-01-01-10-00-00", "src/a.txt");
		assertTrue(run("PurgeBackupSetCmd", "ann", "wrong", "http", "127.0.0.1", "-ID=" + setId, dir + "/app").contains("Log server error: <Reply><Err>PASSWORD_INCORRECT"));
		assertTrue(run("PurgeBackupSetCmd", "ann", "secret", "http", "127.0.0.1", "-NAME=Nope", dir + "/app").contains("Log server error: <Reply><Err>NO_BACKUP_SET"));
		assertTrue(f.exists());
		String out = run("PurgeBackupSetCmd", "ann", "secret", "http", "127.0.0.1", "-ID=" + setId, dir + "/app");
		assertTrue(out.contains("Purged BackupSet '" + setId + "'"), out);
		assertFalse(f.exists());
	}

	/**
	 * RunBackupSet backs up an encrypted set of two folders, its key in config.sys; Restore fetches
	 * the profile (listing the account's sets in BsList.ini) and brings the files back byte for byte
	 * under the destination, as the latest job ("Current") and as an earlier job left them; with the
	 * set's in-file delta on, a file with one byte changed is rebuilt from its delta and its base.
	 */
	@Test
	void restoreBringsBackWhatRunBackupSetBackedUp() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "one").mkdirs();
		new File(src, "two").mkdirs();
		byte[] bytes = new byte[300000];
		new Random(1).nextBytes(bytes);
		Files.write(new File(src, "one/b.bin").toPath(), bytes);
		Files.writeString(new File(src, "one/a.txt").toPath(), "hello");
		Files.writeString(new File(src, "two/c.txt").toPath(), "two");
		// the client counts this computer as a NAS, which needs the NAS client module
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<SEL-SOURCE>/src<", "<SEL-SOURCE>" + src + "<").replace("<BACKUP_SET ", "<BACKUP_SET DELTA=\"Y\" DELTA_MODE=\"I\" DELTA_RATIO=\"50\" TEMP_DIR=\"" + dir + "/temp\" "));
		ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
		sys.load();
		sys.setBackupSetConfig(setId, new CryptoSettings("s3cret", "AES", "CBC", "PKCS7Padding", 256));
		sys.save();
		Files.writeString(new File(dir, "app/config.ini").toPath(), "app.system.product.name=obm\n");
		String[] backup = {"-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "RunBackupSet",
			dir + "/app", "BackupSet-1", "", dir + "/home"};
		// the profile a login leaves in the user's settings, which RunBackupSet starts from
		BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
		run(backup);
		File setDir = new File(data, "users/ann/files/" + setId);
		String first = setDir.list((d, name) -> name.matches("[-0-9]{19}"))[0];
		Files.writeString(new File(src, "one/a.txt").toPath(), "hello again");
		new File(src, "one/a.txt").setLastModified(System.currentTimeMillis() + 2000);
		byte[] old = bytes.clone();
		bytes[150000] ^= 1;
		Files.write(new File(src, "one/b.bin").toPath(), bytes);
		new File(src, "one/b.bin").setLastModified(System.currentTimeMillis() + 2000);
		run(backup);
		String second = setDir.list((d, name) -> name.matches("[-0-9]{19}") && !name.equals(first))[0];
		assertTrue(new File(setDir, second + src + "/one/b.bin").length() < 30000, "the second job keeps a delta");

		for (String date : new String[] {"Current", first})
		{
			String out = run("-Dcom.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS=true", "unnamed.Restore", "-backupset=BackupSet-1", "-from=" + src,
				"-to=" + dir + "/" + date, "-date=" + date, "-all", "-AppHome=" + dir + "/app", "-SettingHome=" + dir + "/home");
			assertTrue(out.contains("Restore completed successfully."), out);
			assertArrayEquals(Files.readAllBytes(new File(src, "two/c.txt").toPath()), Files.readAllBytes(new File(dir, date + src + "/two/c.txt").toPath()));
			assertArrayEquals(first.equals(date) ? old : bytes, Files.readAllBytes(new File(dir, date + src + "/one/b.bin").toPath()), date);
			assertEquals(2, new File(dir, date + src + "/one").list().length, "no temp file is left");
		}
		assertEquals("hello again", Files.readString(new File(dir, "Current" + src + "/one/a.txt").toPath()));
		assertEquals("hello", Files.readString(new File(dir, first + src + "/one/a.txt").toPath()));
		// a filter with a pattern alone (type contains, target toFile) restores only the files it matches
		run("-Dcom.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS=true", "unnamed.Restore", "-backupset=BackupSet-1", "-from=" + src,
			"-to=" + dir + "/txt", "-Filter=-Pattern=.txt", "-all", "-AppHome=" + dir + "/app", "-SettingHome=" + dir + "/home");
		assertEquals("two", Files.readString(new File(dir, "txt" + src + "/two/c.txt").toPath()));
		assertFalse(new File(dir, "txt" + src + "/one/b.bin").exists());
		assertEquals(setId + "=BackupSet-1\n", Files.readString(new File(dir, "home/config/BsList.ini").toPath()));
	}

	/**
	 * CreateTestBlock writes the files of the set (two folders) as upload blocks, CreateTestXML
	 * names them for the account, and UploadTestData sends them to the set on the stand-in: its
	 * restore gives each file back with its bytes, the large one sent in several blocks.
	 */
	@Test
	void uploadTestDataSendsTheBlocksCreateTestBlockWrote() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "one").mkdirs();
		new File(src, "two").mkdirs();
		Files.writeString(new File(src, "one/a.txt").toPath(), "hello");
		byte[] bytes = new byte[3000000];
		new Random(1).nextBytes(bytes);
		Files.write(new File(src, "one/b.bin").toPath(), bytes);
		Files.writeString(new File(src, "two/c.txt").toPath(), "bye");
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace(">/src<", ">" + src + "<"));
		run("CreateTestBlock", dir + "/app", setId, dir + "/blocks", dir + "/home");
		run("CreateTestXML", dir + "/test.xml", "http", "127.0.0.1:" + server.getPort(), "ann", "secret", setId, dir + "/blocks");
		String out = run("UploadTestData", dir + "/app", dir + "/test.xml", dir + "/home");
		assertTrue(out.contains("Uploading BackupBlock :5.dat"), out);

		BackupContext context = new BackupContext(dir + "/app", dir + "/home");
		RestoreFileSet files = new RestoreFileSet(context, new BackupSetEntry2("BackupSet-1", "", setId, "FILE", ""));
		files.setBackupJob("Current");
		FileEntry selected = new FileEntry();
		selected.setFullPath(src.getPath());
		selected.setType("T");
		files.setIncludedFiles(new ArrayList(List.of(selected)));
		StringBuilder log = new StringBuilder();
		EventDispatcher events = new EventDispatcher();
		events.addListener(new EventAdapter()
		{
			public void onError(ListenerEvent event)
			{
				log.append(event.getData()).append('\n');
			}
		});
		new RestoreJob(context, files, "", dir + "/restored", new RestoreOptions(), events, null).run();
		assertEquals("hello", Files.readString(new File(dir, "restored" + src + "/one/a.txt").toPath()), log.toString());
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "restored" + src + "/one/b.bin").toPath()));
		assertEquals("bye", Files.readString(new File(dir, "restored" + src + "/two/c.txt").toPath()));
	}

	/**
	 * CreateTestBlock of a set the account doesn't have ends with an error, not as a success.
	 */
	@Test
	void createTestBlockOfAnUnknownSetFails() throws Exception
	{
		File out = new File(dir, "stdout.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + new File(dir, "user"), "CreateTestBlock", dir + "/app", "none", dir + "/blocks", dir + "/home")
			.redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(p.exitValue() != 0, Files.readString(out.toPath()));
	}

	/**
	 * Makes the account a paid one with the MySQL module (MySQL sets run for those only) and gives
	 * it the MySQL set 77 of the MariaDB of .ci/mariadb.sh, choosing the given databases; false
	 * when there is no such server.
	 */
	private boolean mySqlSet(String attributes, String... databases) throws Exception
	{
		String user = System.getenv("MYSQL_TEST_USER");
		if (user == null)
		{
			return false;
		}
		String bin = new File(new ProcessBuilder("sh", "-c", "command -v mysqldump").start().inputReader().readLine()).getParent();
		StringBuilder set = new StringBuilder("<BACKUP_SET ID=\"77\" NAME=\"db\" TYPE=\"MySQL\" HOST=\"127.0.0.1\" PORT=\"3306\" USER=\"" + user
			+ "\" PASSWORD=\"" + System.getenv("MYSQL_TEST_PASSWORD") + "\" BIN_DIR=\"" + bin + "\" " + attributes + ">");
		for (String database : databases)
		{
			try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", user, System.getenv("MYSQL_TEST_PASSWORD"));
				Statement s = c.createStatement())
			{
				s.execute("CREATE DATABASE IF NOT EXISTS " + database);
				s.execute("CREATE TABLE IF NOT EXISTS " + database + ".spool (id INT PRIMARY KEY)");
			}
			set.append("<SEL-SOURCE>MySQL/").append(database).append("</SEL-SOURCE>");
		}
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"TRIAL\"", "TYPE=\"PAID\"")
			.replace("ENABLED_MYSQL=\"N\"", "ENABLED_MYSQL=\"Y\"")
			// the client counts this computer as a NAS, which needs the NAS client module
			.replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"").replace("</ROOT>", set + "</BACKUP_SET></ROOT>"));
		Files.writeString(new File(dir, "app/config.ini").toPath(), "app.system.product.name=obm\n");
		return true;
	}

	/**
	 * The scheduler's upload of an Exchange set, whose spool off Windows ends in the code's own
	 * error for the missing Windows library: the upload ends the job and logs its end on the server.
	 */
	@Test
	void uploadMSExchangeDataLogsTheJobsEnd() throws Exception
	{
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"TRIAL\"", "TYPE=\"PAID\"")
			.replace("ENABLED_MSEXCHANGE=\"N\"", "ENABLED_MSEXCHANGE=\"Y\"").replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("</ROOT>", "<BACKUP_SET ID=\"78\" NAME=\"ex\" TYPE=\"Microsoft Exchange Server\" TEMP_DIR=\"" + dir
				+ "/temp\"><SEL-SOURCE>Microsoft Exchange Information Store</SEL-SOURCE></BACKUP_SET></ROOT>"));
		String job = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis() - 2000));
		run("-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "UploadMSExchangeData",
			dir + "/app", "78", job, "DATABASE", dir + "/home");
		assertTrue(Files.readString(new File(data, "users/ann/logs/78.log").toPath()).contains("EndBackup u=ann id=" + job));
	}

	/**
	 * The same upload of a Lotus Domino set started without SETTING_HOME works in the default
	 * user home.
	 */
	@Test
	void uploadLotusDominoDataWithoutSettingHomeLogsTheJobsEnd() throws Exception
	{
		home(new File(dir, "user/.acb"));
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"TRIAL\"", "TYPE=\"PAID\"")
			.replace("ENABLED_LOTUS_DOMINO=\"N\"", "ENABLED_LOTUS_DOMINO=\"Y\"").replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("</ROOT>", "<BACKUP_SET ID=\"79\" NAME=\"ld\" TYPE=\"Lotus Domino\" TEMP_DIR=\"" + dir + "/temp\"></BACKUP_SET></ROOT>"));
		String job = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis() - 2000));
		run("-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "UploadLotusDominoData",
			dir + "/app", "79", job, "DATABASE");
		assertTrue(Files.readString(new File(data, "users/ann/logs/79.log").toPath()).contains("EndBackup u=ann id=" + job));
	}

	/**
	 * SpoolMySQLData logs the job's start and dumps the selected database of a MySQL set with
	 * mysqldump into the set's working folder (needs the MariaDB of .ci/mariadb.sh).
	 */
	@Test
	void spoolMySqlDataDumpsTheSetsDatabase() throws Exception
	{
		Assumptions.assumeTrue(mySqlSet("", System.getenv("MYSQL_TEST_DATABASE")), "MYSQL_TEST_USER unset: no MySQL server (.ci/mariadb.sh)");
		run("unnamed.SpoolMySQLData", dir + "/app", "77", "2026-01-03-10-00-00", "DATABASE", dir + "/home");
		File[] dumps = new File(dir, "home/temp/77/MySQL").listFiles();
		assertTrue(dumps != null && dumps.length == 1 && Files.readString(dumps[0].toPath()).contains("CREATE TABLE `spool`"));
	}

	/**
	 * The same spool through a mysqldump that writes down its arguments and runs the real one: the
	 * dump is made, and the set's password is not among the arguments that any local user can read.
	 */
	@Test
	void spoolMySqlDataKeepsThePasswordOutOfMysqldumpsArguments() throws Exception
	{
		Assumptions.assumeTrue(mySqlSet("", System.getenv("MYSQL_TEST_DATABASE")), "MYSQL_TEST_USER unset: no MySQL server (.ci/mariadb.sh)");
		File mysqldump = new File(new ProcessBuilder("sh", "-c", "command -v mysqldump").start().inputReader().readLine());
		File wrapper = new File(dir, "bin/mysqldump"), args = new File(dir, "args.txt");
		wrapper.getParentFile().mkdirs();
		Files.writeString(wrapper.toPath(), "#!/bin/sh\necho \"$@\" > " + args + "\nexec " + mysqldump + " \"$@\"\n");
		wrapper.setExecutable(true);
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("BIN_DIR=\"" + mysqldump.getParent() + "\"",
			"BIN_DIR=\"" + wrapper.getParent() + "\""));
		run("unnamed.SpoolMySQLData", dir + "/app", "77", "2026-01-03-10-00-00", "DATABASE", dir + "/home");
		File[] dumps = new File(dir, "home/temp/77/MySQL").listFiles();
		assertTrue(dumps != null && dumps.length == 1 && Files.readString(dumps[0].toPath()).contains("CREATE TABLE `spool`"));
		assertFalse(Files.readString(args.toPath()).contains(System.getenv("MYSQL_TEST_PASSWORD")), Files.readString(args.toPath()));
	}

	/**
	 * The same spool for a set whose password holds an ampersand (a user of its own, on a database
	 * that MariaDB opens to every user): the dump is made.
	 */
	@Test
	void spoolMySqlDataTakesAPasswordWithAnAmpersand() throws Exception
	{
		String user = System.getenv("MYSQL_TEST_USER"), password = System.getenv("MYSQL_TEST_PASSWORD");
		Assumptions.assumeTrue(mySqlSet("", "test_spool_amp"), "MYSQL_TEST_USER unset: no MySQL server (.ci/mariadb.sh)");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", user, password); Statement s = c.createStatement())
		{
			s.execute("CREATE OR REPLACE USER 'spoolamp'@'localhost' IDENTIFIED BY 'pw&1'");
			try
			{
				File profile = new File(data, "users/ann/profile.xml");
				Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("USER=\"" + user + "\" PASSWORD=\"" + password + "\"",
					"USER=\"spoolamp\" PASSWORD=\"pw&amp;1\""));
				run("unnamed.SpoolMySQLData", dir + "/app", "77", "2026-01-03-10-00-00", "DATABASE", dir + "/home");
				File[] dumps = new File(dir, "home/temp/77/MySQL").listFiles();
				assertTrue(dumps != null && dumps.length == 1 && Files.readString(dumps[0].toPath()).contains("CREATE TABLE `spool`"));
			}
			finally
			{
				s.execute("DROP USER 'spoolamp'@'localhost'");
			}
		}
	}

	/**
	 * The scheduler's MySQL job: SpoolMySQLData dumps both chosen databases into the set's
	 * temporary folder, then UploadMySQLData backs that folder up to the server in the same job.
	 */
	@Test
	void spoolThenUploadMySqlDataBackUpBothDatabases() throws Exception
	{
		String a = System.getenv("MYSQL_TEST_DATABASE");
		Assumptions.assumeTrue(mySqlSet("TEMP_DIR=\"" + dir + "/temp\"", a, a + "_two"), "MYSQL_TEST_USER unset: no MySQL server (.ci/mariadb.sh)");
		String job = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis() - 2000));
		// the code's own switches to its pure Java file access (the native *nix libraries are not here)
		for (String tool : new String[] {"SpoolMySQLData", "UploadMySQLData"})
		{
			run("-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", tool, dir + "/app", "77", job,
				"DATABASE", dir + "/home");
		}
		for (String database : new String[] {a, a + "_two"})
		{
			assertTrue(new File(dir, "temp/db/MySQL/" + database + ".sql").isFile(), database);
			assertTrue(new File(data, "users/ann/files/77/" + job + "/MySQL/" + database + ".sql").isFile(), database);
		}
		assertTrue(Files.readString(new File(data, "users/ann/logs/77.log").toPath()).contains("EndBackup u=ann id=" + job));
		// and Restore brings the dumps back as they were
		String out = run("-Dcom.ixdaria.ani.fsutil.FileSystemStat.UnsupportedOS=true", "unnamed.Restore", "-backupset=77", "-from=MySQL",
			"-to=" + dir + "/out", "-all", "-AppHome=" + dir + "/app", "-SettingHome=" + dir + "/home");
		for (String database : new String[] {a, a + "_two"})
		{
			assertArrayEquals(Files.readAllBytes(new File(dir, "temp/db/MySQL/" + database + ".sql").toPath()),
				Files.readAllBytes(new File(dir, "out/MySQL/" + database + ".sql").toPath()), out);
		}
	}
}
