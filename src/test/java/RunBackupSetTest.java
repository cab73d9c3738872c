import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.encryptedio.BackupFileSystem2;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.FileDeleteTask;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.GuestVm;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreJob;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.encryptedio.VmType;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.window.JDecryptProgressDialog;

import backupserver.BackupServer;
import vsphere.VSphereStandIn;

/**
 * RunBackupSet backs a file set up to the backup server stand-in as a user runs it, and a second
 * run finds the files on the server (its file list of job "Current") and sends none again; a file
 * changed since goes again; in a set with delta on, a file whose permission alone changed sends its
 * new permission once and nothing else; one moved with its bytes and time into another folder of the set is
 * moved on the server, not sent again. SeedLoad copies the set into a local folder whose index
 * then lists the files, and after a second SeedLoad into it lists them but for one removed since; a deletion of
 * chosen files takes them out of it, and the Decryptor reads them back from it into a folder
 * without the server, with the set's key only; the Decrypt tool decrypts a set's encrypted local copy
 * into a folder, as of its last or an earlier job, all files or those a filter matches. A VMware set backs the configuration files of an ESXi
 * host's VM up through the vSphere stand-in, and they come back from the server unchanged; with a wrong host
 * password the run logs that it could not reach the host. A set's local copy keeps the replaced and
 * deleted files of as many jobs as its retention policy says. A Hyper-V set stops with the code's own
 * error where Hyper-V is not installed.
 */
class RunBackupSetTest
{
	static
	{
		// the code's own switches to its pure Java file access (the native *nix libraries are not here)
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
	}

	@TempDir
	File dir;

	/** What the tool reads on its standard input. */
	private String input = "y\n";

	/** Runs the tool as its own program, answering its run-on-this-computer question with yes. */
	private void runBackupSet() throws Exception
	{
		run("RunBackupSet", dir + "/app", "BackupSet-1", "", dir + "/home");
	}

	private void run(String... tool) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + new File(dir, "user"),
			// the code's own switches to its pure Java file access (the native *nix libraries are not here)
			"-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true"));
		command.addAll(Arrays.asList(tool));
		Process p = new ProcessBuilder(command)
			.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		try (OutputStream in = p.getOutputStream())
		{
			in.write(input.getBytes());
		}
		assertTrue(p.waitFor(90, TimeUnit.SECONDS), Files.readString(new File(dir, "out.txt").toPath()));
	}

	/** The jobs of the set on the server that hold the given source file. */
	private String[] jobsWith(File setDir, File source)
	{
		String[] jobs = setDir.list((d, name) -> name.matches("[-0-9]{19}") && new File(new File(d, name), source.getPath()).isFile());
		Arrays.sort(jobs);
		return jobs;
	}

	/** The account ann with the file set of src on a started stand-in, and her user settings. */
	private BackupServer start(File src) throws Exception
	{
		new File(src, "sub").mkdirs();
		File a = new File(src, "a.txt");
		File b = new File(src, "sub/b.bin");
		Files.writeString(a.toPath(), "hello");
		Files.write(b.toPath(), new byte[20000]);
		File data = new File(dir, "data");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", src.getPath()});
		// The account may run on this computer (the client counts it as a NAS, which needs the
		// NAS client module), and the set names its temporary folder.
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<BACKUP_SET ", "<BACKUP_SET TEMP_DIR=\"" + dir + "/temp\" WORKING_DIR=\"" + dir + "/temp\" "));
		BackupServer server = BackupServer.start(data);
		ServerRequest.resetHttp();
		new File(dir, "app").mkdirs();
		new File(dir, "home/config").mkdirs();
		ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
		sys.setId("ann");
		sys.setPassword("secret");
		sys.setHost("127.0.0.1:" + server.getPort());
		sys.setProtocol("http");
		sys.save();
		// the profile a login leaves in the user's settings, which the tool starts from
		BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
		return server;
	}

	@Test
	@Timeout(240)
	void aFileSetReachesTheServerAndALaterRunSendsOnlyWhatChanged() throws Exception
	{
		File src = new File(dir, "src");
		File a = new File(src, "a.txt");
		File b = new File(src, "sub/b.bin");
		File data = new File(dir, "data");
		BackupServer server = start(src);
		try
		{
			runBackupSet();
			File setDir = new File(data, "users/ann/files").listFiles()[0];
			assertEquals(1, jobsWith(setDir, a).length, Files.readString(new File(dir, "out.txt").toPath()));
			assertArrayEquals(jobsWith(setDir, a), jobsWith(setDir, b));
			// the job's log, which the engine's log listener writes in the user's home
			assertTrue(Files.readString(new File(dir, "home/log/" + setDir.getName() + "/Backup/" + jobsWith(setDir, a)[0] + ".log").toPath()).contains(BackupContext.getResources().getMessage("BS_STOP_SUCCESS")));
			assertEquals("hello", Files.readString(a.toPath()));
			// the folder reached the server as a folder (its fields are kept like a file's)
			assertTrue(new File(setDir, "index/" + jobsWith(setDir, b)[0] + src + "/sub.properties").isFile());

			runBackupSet();
			assertEquals(1, jobsWith(setDir, a).length, Files.readString(new File(dir, "out.txt").toPath()));
			assertEquals(1, jobsWith(setDir, b).length);

			// a changed file goes again, in a job of its own
			Files.writeString(a.toPath(), "hello again");
			a.setLastModified(a.lastModified() + 2000);
			runBackupSet();
			assertEquals(2, jobsWith(setDir, a).length, Files.readString(new File(dir, "out.txt").toPath()));
			assertEquals(1, jobsWith(setDir, b).length);
			assertTrue(Files.readString(new File(dir, "out.txt").toPath()).contains("Updated files: 1"), Files.readString(new File(dir, "out.txt").toPath()));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	@Timeout(240)
	void aChangedPermissionAloneReachesTheServerOnce() throws Exception
	{
		File src = new File(dir, "src");
		File a = new File(src, "a.txt");
		BackupServer server = start(src);
		try
		{
			// a set with delta on compares the permissions of its files with those on the server
			setType("FILE", "DELTA=\"Y\"", src.getPath());
			runBackupSet();
			a.setExecutable(true);
			runBackupSet();
			// the run sends the new permission of that file alone, and the server keeps it with the file's data
			String out = Files.readString(new File(dir, "out.txt").toPath());
			List<String> sent = out.lines().filter(line -> line.contains(src.getPath())).toList();
			assertEquals(1, sent.size(), out);
			assertTrue(sent.get(0).endsWith(" " + a), out);
			File setDir = new File(dir, "data/users/ann/files").listFiles()[0];
			assertEquals(1, jobsWith(setDir, a).length);
			assertTrue(Files.readString(new File(setDir, "index/" + jobsWith(setDir, a)[0] + a + ".properties").toPath()).contains("FPMIT=rwx"));
			runBackupSet();
			out = Files.readString(new File(dir, "out.txt").toPath());
			assertFalse(out.contains(src.getPath()), out);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	@Timeout(240)
	void aFileMovedToAnotherFolderOfTheSetIsMovedOnTheServer() throws Exception
	{
		File src = new File(dir, "src");
		File moved = new File(src, "sub/a.txt");
		BackupServer server = start(src);
		try
		{
			runBackupSet();
			Files.move(new File(src, "a.txt").toPath(), moved.toPath());
			runBackupSet();
			// the run logs the move, and the server's copy of the file now stands at its new path
			String out = Files.readString(new File(dir, "out.txt").toPath());
			assertTrue(out.contains(new File(src, "a.txt") + " -> " + moved), out);
			File setDir = new File(dir, "data/users/ann/files").listFiles()[0];
			String[] jobs = jobsWith(setDir, moved);
			assertEquals(1, jobs.length, out);
			assertArrayEquals(Files.readAllBytes(new File(new File(setDir, jobsWith(setDir, new File(src, "a.txt"))[0]), src + "/a.txt").toPath()),
				Files.readAllBytes(new File(new File(setDir, jobs[0]), moved.getPath()).toPath()));
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * A folder the set deselects (DESEL-SOURCE) below its selected one stays off the server, and
	 * its filter leaving out *.log files holds in a folder a followed link leads to as well.
	 */
	@Test
	@Timeout(240)
	void aDeselectedFolderAndAFilteredFileStayOffTheServer() throws Exception
	{
		File src = new File(dir, "src");
		File outside = new File(dir, "outside");
		outside.mkdirs();
		src.mkdirs();
		Files.writeString(new File(outside, "o.txt").toPath(), "o");
		Files.writeString(new File(outside, "o.log").toPath(), "o");
		Files.createSymbolicLink(new File(src, "lout").toPath(), outside.toPath());
		BackupServer server = start(src);
		try
		{
			File profile = new File(dir, "data/users/ann/profile.xml");
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("<BACKUP_SET ", "<BACKUP_SET FOLLOW_LINK=\"Y\" ")
				.replace("</SEL-SOURCE>", "</SEL-SOURCE><DESEL-SOURCE>" + src + "/sub</DESEL-SOURCE><FILTER PATH=\"" + src
					+ "\" MATCH_MODE=\"END_WITH\" EXCLUDE=\"Y\" MATCH_FILES=\"Y\"><PATTERN>*.log</PATTERN></FILTER>"));
			BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
			runBackupSet();
			String out = Files.readString(new File(dir, "out.txt").toPath());
			File setDir = new File(dir, "data/users/ann/files").listFiles()[0];
			assertEquals(1, jobsWith(setDir, new File(src, "a.txt")).length, out);
			assertEquals(1, jobsWith(setDir, new File(outside, "o.txt")).length, out);
			assertEquals(0, jobsWith(setDir, new File(src, "sub/b.bin")).length, out);
			assertEquals(0, jobsWith(setDir, new File(outside, "o.log")).length, out);
		}
		finally
		{
			server.stop();
		}
	}

	/** The paths in a folder of a local copy's job "Current", as its own file system lists them. */
	private static String listed(BackupFileSystem2 copy, String folder)
	{
		TreeSet paths = new TreeSet();
		for (Iterator i = copy.listBackupFiles("Current", folder); i.hasNext();)
			paths.add(((FileEntry) i.next()).getFullPath());
		return paths.toString();
	}

	@Test
	@Timeout(240)
	void seedLoadLeavesTheFilesInTheIndexOfTheLocalCopy() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
			// the first seed load sends every file and folder as new
			assertTrue(Files.readString(new File(dir, "out.txt").toPath()).endsWith(BackupContext.getResources().getMessage("BS_STOP_SUCCESS") + "\n"));
			long stored = dataFiles(new File(dir, "seed/files").listFiles()[0]);
			// a second seed load into the same folder finds the other files in its index: nothing
			// to send; a file removed since leaves the copy's job "Current", its data with it
			Files.delete(new File(src, "a.txt").toPath());
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
			String out = Files.readString(new File(dir, "out.txt").toPath());
			assertTrue(out.endsWith(BackupContext.getResources().getMessage("BS_STOP_SUCCESS") + "\n"), out);
			assertEquals(stored - 1, dataFiles(new File(dir, "seed/files").listFiles()[0]));
		}
		finally
		{
			server.stop();
		}
		File files = new File(dir, "seed/files");
		String setId = files.list()[0];
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", setId, "", "r", new EventHandler());
		try
		{
			assertEquals("[" + src + "/sub]", listed(copy, src.getPath()), Files.readString(new File(dir, "out.txt").toPath()));
			assertEquals("[" + src + "/sub/b.bin]", listed(copy, src + "/sub"));
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
	}

	/** Decrypts the copy's files of src to the folder with the key; returns the end message. */
	private String decrypt(File src, File out, String key) throws Exception
	{
		StringBuilder log = new StringBuilder();
		EventDispatcher events = new EventDispatcher();
		events.addListener(new EventAdapter()
		{
			public void onStopped(ListenerEvent event)
			{
				log.append(event.getData()).append('\n');
			}
		});
		BackupContext context = new BackupContext(dir + "/app", dir + "/home");
		String setId = new File(dir, "seed/files").list()[0];
		BackupSet2 copy = new BackupSet2(context, new BackupSetEntry2("BackupSet-1", dir + "/seed/files", setId, "FILE", ""), "Linux", key);
		copy.setBackupJob("Current");
		FileEntry selected = new FileEntry();
		selected.setFullPath(src.getPath());
		selected.setType("T");
		copy.setIncludedFiles(new ArrayList(List.of(selected)));
		// as the local copy wizard's progress dialog runs it (no key dialog: a file the key does not open is skipped)
		new JDecryptProgressDialog.DecryptJob(context, copy, out.getPath(), new RestoreOptions(), events, null).run();
		return log.toString();
	}

	/** The data files of a local copy's job "Current". */
	private long dataFiles(File set) throws Exception
	{
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(set, "Current").toPath()))
		{
			return files.filter(Files::isRegularFile).count();
		}
	}

	@Test
	@Timeout(240)
	void aDeletionTakesTheChosenFileOutOfTheLocalCopy() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
		}
		finally
		{
			server.stop();
		}
		File set = new File(dir, "seed/files").listFiles()[0];
		long stored = dataFiles(set);
		BackupContext context = new BackupContext(dir + "/app", dir + "/home");
		RestoreFileSet chosen = new RestoreFileSet(context, new BackupSetEntry2("", set.getParent(), set.getName(), "FILE", ""));
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", set.getName(), "", "r", new EventHandler());
		try
		{
			for (Iterator i = copy.listBackupFiles("Current", src.getPath()); i.hasNext();)
			{
				FileEntry entry = (FileEntry) i.next();
				if (entry.getFullPath().endsWith("a.txt"))
					chosen.getIncludedFiles().add(entry);
			}
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
		new FileDeleteTask(context, chosen, null, "delete", new EventDispatcher()).run();
		copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", set.getName(), "", "r", new EventHandler());
		try
		{
			assertEquals("[" + src + "/sub]", listed(copy, src.getPath()));
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
		assertEquals(stored - 1, dataFiles(set));
	}

	@Test
	@Timeout(240)
	void aFileLeftOutInAllJobsStaysWhenItsFolderIsDeletedFromAJob() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
		}
		finally
		{
			server.stop();
		}
		File set = new File(dir, "seed/files").listFiles()[0];
		long stored = dataFiles(set);
		BackupContext context = new BackupContext(dir + "/app", dir + "/home");
		RestoreFileSet chosen = new RestoreFileSet(context, new BackupSetEntry2("", set.getParent(), set.getName(), "FILE", ""));
		chosen.setBackupJob("Current");
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", set.getName(), "", "r", new EventHandler());
		try
		{
			// the folder src is chosen, its a.txt left out in every job
			for (Iterator i = copy.listBackupFiles("Current", src.getParent()); i.hasNext();)
			{
				FileEntry entry = (FileEntry) i.next();
				if (entry.getFullPath().equals(src.getPath()))
					chosen.getIncludedFiles().add(entry);
			}
			for (Iterator i = copy.listBackupFiles("Current", src.getPath()); i.hasNext();)
			{
				FileEntry entry = (FileEntry) i.next();
				if (entry.getFullPath().endsWith("a.txt"))
				{
					entry.setInBackupJob("ALL");
					chosen.getExcludedFiles().add(entry);
				}
			}
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
		new FileDeleteTask(context, chosen, null, "delete", new EventDispatcher()).run();
		copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", set.getName(), "", "r", new EventHandler());
		try
		{
			assertEquals("[" + src + "/a.txt, " + src + "/sub]", listed(copy, src.getPath()));
			assertEquals("[]", listed(copy, src + "/sub"));
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
		assertEquals(stored - 1, dataFiles(set));
	}

	/** Gives the set its cipher and key "s3cret", where the client keeps them. */
	private void setKey() throws Exception
	{
		ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
		sys.load();
		sys.setBackupSetConfig(((BackupSet) new BackupContext(dir + "/app", dir + "/home").getProfile().getBackupSets().get(0)).getId(),
			new CryptoSettings("s3cret", "AES", "ECB", "PKCS7Padding", 256));
		sys.save();
	}

	@Test
	@Timeout(240)
	void anEncryptedSeedLoadedCopyIsDecryptedWithItsKeyOnly() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		Files.write(new File(src, "sub/b.bin").toPath(), data);
		// a folder with nothing in it comes back too, with its time
		File empty = new File(src, "sub/empty");
		empty.mkdir();
		empty.setLastModified(1500000000000L);
		setKey();
		try
		{
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
		}
		finally
		{
			server.stop();
		}
		// the key stays with the client: no stored file carries it
		for (Path stored : Files.walk(new File(dir, "seed").toPath()).filter(Files::isRegularFile).toList())
		{
			assertFalse(new String(Files.readAllBytes(stored), StandardCharsets.ISO_8859_1).contains("s3cret"), stored.toString());
		}
		String log = decrypt(src, new File(dir, "refused"), "wrong");
		assertFalse(new File(dir, "refused" + src + "/sub/b.bin").exists(), log);
		assertEquals(BackupContext.getResources().getMessage("DECRYPT_STOP_SUCCESS_WITH_ERROR") + "\n", log);

		File out = new File(dir, "decrypted");
		log = decrypt(src, out, "s3cret");
		assertEquals("hello", Files.readString(new File(out, src + "/a.txt").toPath()), log);
		assertArrayEquals(data, Files.readAllBytes(new File(out, src + "/sub/b.bin").toPath()));
		assertEquals(1500000000000L, new File(out, empty.getPath()).lastModified());
	}

	@Test
	@Timeout(240)
	void theDecryptToolDecryptsAnEncryptedLocalCopyIntoAFolder() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		Files.write(new File(src, "sub/b.bin").toPath(), data);
		Files.writeString(new File(src, "sub/c.txt").toPath(), "see");
		String between;
		setKey();
		try
		{
			// the set keeps a local copy (obm edition) with the old versions of its last 2 jobs; two
			// jobs, a.txt changed between them
			Files.writeString(new File(dir, "app/config.ini").toPath(), "app.system.product.name=obm\n");
			setType("FILE", "LOCAL_COPY=\"Y\" LOCAL_COPY_PATH=\"" + dir + "/local\" LOCAL_COPY_OVERWRITE=\"Y\" LOCAL_COPY_RETENTION_TYPE=\"JOBS\" "
				+ "LOCAL_COPY_RETENTION_VALUE=\"2\"", src.getPath());
			runBackupSet();
			Thread.sleep(1500);
			between = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new java.util.Date());
			Thread.sleep(1500);
			Files.writeString(new File(src, "a.txt").toPath(), "hello again");
			runBackupSet();
		}
		finally
		{
			server.stop();
		}
		File set = new File(dir, "local/files").listFiles()[0];
		// the installation's server settings, which a user home without config.sys starts from
		Files.copy(new File("app/custom.xml").toPath(), new File(dir, "app/custom.xml").toPath());
		String[] decrypt = {"Decrypt", "-home=" + dir + "/app", "-source=" + set, "-from=" + src};
		run(concat(decrypt, "-to=" + dir + "/refused", "-key=wrong"));
		String out = Files.readString(new File(dir, "out.txt").toPath());
		assertTrue(out.contains("Incorrect encryption key. " + src + "/sub/b.bin"), out);
		assertFalse(new File(dir, "refused" + src + "/a.txt").exists() || new File(dir, "refused" + src + "/sub/b.bin").exists(), out);
		run(concat(decrypt, "-to=" + dir + "/all", "-key=s3cret"));
		File all = new File(dir, "all" + src);
		assertEquals("hello again", Files.readString(new File(all, "a.txt").toPath()), Files.readString(new File(dir, "out.txt").toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(all, "sub/b.bin").toPath()));
		assertEquals("see", Files.readString(new File(all, "sub/c.txt").toPath()));
		// -all overwrites a file already there
		Files.writeString(new File(all, "a.txt").toPath(), "changed");
		run(concat(decrypt, "-to=" + dir + "/all", "-key=s3cret", "-all"));
		assertEquals("hello again", Files.readString(new File(all, "a.txt").toPath()));
		// without -all or -none each changed file asks (a folder's subfolders come first): 1 overwrites
		// sub/c.txt, 3 keeps a.txt; the others are written
		Files.writeString(new File(all, "a.txt").toPath(), "changed");
		Files.writeString(new File(all, "sub/c.txt").toPath(), "changed");
		Files.delete(new File(all, "sub/b.bin").toPath());
		input = "1\n3\n";
		run(concat(decrypt, "-to=" + dir + "/all", "-key=s3cret"));
		out = Files.readString(new File(dir, "out.txt").toPath());
		assertEquals(3, out.split("2.YES TO ALL").length, out);
		assertEquals("see", Files.readString(new File(all, "sub/c.txt").toPath()), out);
		assertEquals("changed", Files.readString(new File(all, "a.txt").toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(all, "sub/b.bin").toPath()));
		// a filter restores the files it matches only; an earlier date the copy as it was then
		run(concat(decrypt, "-to=" + dir + "/txt", "-key=s3cret", "-Filter=-Pattern=.txt-Type=endWith-Target=toFile"));
		assertTrue(new File(dir, "txt" + src + "/sub/c.txt").isFile());
		assertFalse(new File(dir, "txt" + src + "/sub/b.bin").exists());
		run(concat(decrypt, "-to=" + dir + "/old", "-key=s3cret", "-date=" + between));
		assertEquals("hello", Files.readString(new File(dir, "old" + src + "/a.txt").toPath()));
		// a file on its own
		run("Decrypt", "-home=" + dir + "/app", "-source=" + set, "-from=" + src + "/sub/c.txt", "-to=" + dir + "/one", "-key=s3cret");
		assertEquals("[c.txt]", Arrays.toString(new File(dir, "one" + src + "/sub").list()));
		run("Decrypt", "-help");
		assertTrue(Files.readString(new File(dir, "out.txt").toPath()).contains("Usage: Decrypt"));
	}

	private static String[] concat(String[] a, String... b)
	{
		List<String> all = new ArrayList<>(Arrays.asList(a));
		all.addAll(Arrays.asList(b));
		return all.toArray(new String[0]);
	}

	@Test
	@Timeout(240)
	void deletingTheWholeSetEmptiesTheLocalCopy() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
		}
		finally
		{
			server.stop();
		}
		String setId = new File(dir, "seed/files").list()[0];
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		EventDispatcher events = new EventDispatcher();
		events.addListener(new EventAdapter()
		{
			public void onDone(ListenerEvent event)
			{
				done.countDown();
			}
		});
		// as the local copy wizard deletes a whole set
		DecryptListCmd.startDecryptWithPaths(new BackupContext(dir + "/app", dir + "/home"), dir + "/seed/files", setId, "delete", events);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", setId, "", "r", new EventHandler());
		try
		{
			assertEquals("[]", listed(copy, src.getPath()));
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
	}

	@Test
	@Timeout(240)
	void aLocalCopyKeepsTheOldVersionsOfItsLastJobsOnly() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			// the edition that makes local copies; the set keeps one whose retention policy keeps 2 jobs
			Files.writeString(new File(dir, "app/config.ini").toPath(), "app.system.product.name=obm\n");
			setType("FILE", "LOCAL_COPY=\"Y\" LOCAL_COPY_PATH=\"" + dir + "/local\" LOCAL_COPY_OVERWRITE=\"Y\" LOCAL_COPY_RETENTION_TYPE=\"JOBS\" "
				+ "LOCAL_COPY_RETENTION_VALUE=\"2\"", src.getPath());
			runBackupSet();
			Files.writeString(new File(src, "a.txt").toPath(), "hello again");
			runBackupSet();
			Files.writeString(new File(src, "a.txt").toPath(), "hello third");
			Files.delete(new File(src, "sub/b.bin").toPath());
			runBackupSet();
		}
		finally
		{
			server.stop();
		}
		// "Current" and the newest job are the 2 kept: the second run's job loses the first a.txt
		// it kept (without the policy it holds it still); the third run's keeps the second a.txt
		// and b.bin
		File set = new File(dir, "local/files").listFiles()[0];
		String[] jobs = set.list((d, name) -> name.matches("[-0-9]{19}"));
		Arrays.sort(jobs);
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/local", set.getName(), "", "r", new EventHandler());
		try
		{
			List<String> kept = new ArrayList<>();
			for (int j = jobs.length - 2; j < jobs.length; j++)
			{
				TreeSet paths = new TreeSet();
				for (String folder : List.of(src.getPath(), src + "/sub"))
					for (Iterator i = copy.listBackupFiles(jobs[j], folder); i.hasNext();)
						paths.add(((FileEntry) i.next()).getFullPath());
				kept.add(paths.toString());
			}
			assertEquals(List.of("[]", "[" + src + "/a.txt, " + src + "/sub, " + src + "/sub/b.bin]"), kept, Files.readString(new File(dir, "out.txt").toPath()));
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
	}

	/** Turns the account's set into one of the type, with the set's extra attributes, and fetches the profile again. */
	private void setType(String type, String attributes, String source) throws Exception
	{
		File profile = new File(dir, "data/users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"FILE\"", "TYPE=\"" + type + "\" " + attributes)
			.replace("<SEL-SOURCE>" + new File(dir, "src") + "<", "<SEL-SOURCE>" + source + "<"));
		BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
	}

	/** A set with delta on that names no delta mode sends a changed file as a delta of its own mode, which comes back whole. */
	@Test
	@Timeout(240)
	void aChangedFileOfASetWithoutADeltaModeComesBackWhole() throws Exception
	{
		File src = new File(dir, "src");
		File b = new File(src, "sub/b.bin");
		BackupServer server = start(src);
		try
		{
			setType("FILE", "DELTA=\"Y\"", src.getPath());
			runBackupSet();
			byte[] data = new byte[20000];
			data[9000] = 1;
			Files.write(b.toPath(), data);
			b.setLastModified(b.lastModified() + 2000);
			runBackupSet();

			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet files = new RestoreFileSet(context, new BackupSetEntry2("BackupSet-1", "", new File(dir, "data/users/ann/files").list()[0], "FILE", ""));
			files.setBackupJob("Current");
			FileEntry selected = new FileEntry();
			selected.setFullPath(b.getPath());
			files.setIncludedFiles(new ArrayList(List.of(selected)));
			new RestoreJob(context, files, "", dir + "/restored", new RestoreOptions(), new EventDispatcher(), null).run();
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "restored" + b).toPath()), Files.readString(new File(dir, "out.txt").toPath()));
		}
		finally
		{
			server.stop();
		}
	}

	/** A file larger than the set's MAX_REQUEST_SIZE goes up in requests that keep to that size. */
	@Test
	@Timeout(240)
	void aLargeFileGoesInRequestsThatKeepToTheSetsMaxRequestSize() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			setType("FILE", "MAX_REQUEST_SIZE=\"300000\"", src.getPath());
			byte[] data = new byte[1000000];
			new java.util.Random(1).nextBytes(data);
			Files.write(new File(src, "sub/b.bin").toPath(), data);
			// the code's own switch writes each request it sends to debug/blockN of its working folder
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + new File(dir, "user"), "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true",
				"-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "-Dcom.ixdaria.encryptedio.AppConfig.debugBlocks=true",
				"RunBackupSet", dir + "/app", "BackupSet-1", "", dir + "/home")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
			try (OutputStream in = p.getOutputStream())
			{
				in.write(input.getBytes());
			}
			assertTrue(p.waitFor(90, TimeUnit.SECONDS), Files.readString(new File(dir, "out.txt").toPath()));
			// the first request of the file is as full as the size allows; none after it holds more
			long first = 0;
			for (int i = 0; new File(dir, "debug/block" + i).isFile(); i++)
			{
				long length = new File(dir, "debug/block" + i).length();
				assertTrue(first == 0 || length <= first + 1000, "request " + i + ": " + length + " > " + first);
				first = first == 0 && length > 100000 ? length : first;
			}
			assertTrue(first > 0, Files.readString(new File(dir, "out.txt").toPath()));
		}
		finally
		{
			server.stop();
		}
	}

	/** The VM vm1 of the ESXi host stand-in's folder DIR/esxi: its configuration files and disk. */
	private File makeVm() throws Exception
	{
		File vm = new File(dir, "esxi/ha-datacenter/datastore1/vm1");
		vm.mkdirs();
		Files.writeString(new File(vm, "vm1.vmx").toPath(), "displayName = \"vm1\"\n"
			+ "uuid.bios = \"56 4d 12 34 56 78 9a bc-de f0 12 34 56 78 9a bc\"\nscsi0:0.fileName = \"vm1.vmdk\"\n");
		Files.writeString(new File(vm, "vm1.vmsd").toPath(), ".encoding = \"UTF-8\"\n");
		Files.writeString(new File(vm, "vm1.vmdk").toPath(), "parentCID=ffffffff\nRW 200 VMFS \"vm1-flat.vmdk\"\n");
		byte[] disk = new byte[100000];
		new java.util.Random(1).nextBytes(disk);
		Files.write(new File(vm, "vm1-flat.vmdk").toPath(), disk);
		return vm;
	}

	/** Makes ann's account a paid one with the VMware module and her set the VM of the host on the port, by the VM's uuid; gives her profile on the server. */
	private File setVMwareSet(int port) throws Exception
	{
		File profile = new File(dir, "data/users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("TYPE=\"TRIAL\"", "TYPE=\"PAID\"")
			.replace("ENABLED_VMWARE=\"N\"", "ENABLED_VMWARE=\"Y\"").replace("VMWARE_QUOTA=\"0\"", "VMWARE_QUOTA=\"1\""));
		setType("VMware Virtualization", "APP_VERSION=\"APPVERSION_ESXI\" VM_HOST=\"127.0.0.1\" VM_PORT=\"" + port
			+ "\" VM_USER=\"root\" VM_PASSWORD=\"secret\"", "564d1234-5678-9abc-def0-123456789abc");
		return profile;
	}

	@Test
	@Timeout(240)
	void aVMwareSetBacksTheConfigurationOfAHostsVmUpAndItComesBackUnchanged() throws Exception
	{
		File vm = makeVm();
		VSphereStandIn host = new VSphereStandIn(new File(dir, "esxi"), "root", "secret");
		int port = host.start(0);
		BackupServer server = start(new File(dir, "src"));
		try
		{
			File profile = setVMwareSet(port);
			// the run snapshots the VM and sends its files; the VM's folder nodes are typed by literals
			// the code keeps hidden (UploadVMwareCmd's setType("")), so they, and the disks under
			// them, end in an error of their own
			runBackupSet();
			String out = Files.readString(new File(dir, "out.txt").toPath());
			assertTrue(out.contains(BackupContext.getResources().getMessage("VMWARE_SNAPSHOT_REMOVED", "")) && out.endsWith(BackupContext.getResources().getMessage("BS_STOP_SUCCESS_WITH_ERROR") + "\n"), out);

			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet files = new RestoreFileSet(context, new BackupSetEntry2("BackupSet-1", "", new File(dir, "data/users/ann/files").list()[0], "VMware Virtualization", ""));
			files.setBackupJob("Current");
			FileEntry selected = new FileEntry();
			selected.setFullPath("vm1");
			selected.setType("T");
			files.setIncludedFiles(new ArrayList(List.of(selected)));
			new RestoreJob(context, files, "", dir + "/restored", new RestoreOptions(), new EventDispatcher(), null).run();
			for (String name : new String[] {"vm1.vmx", "vm1.vmsd"})
				assertArrayEquals(Files.readAllBytes(new File(vm, name).toPath()), Files.readAllBytes(new File(dir, "restored/vm1/" + name).toPath()), name);

			// with a wrong password the host refuses the login, and the run says it could not reach it
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("VM_PASSWORD=\"secret\"", "VM_PASSWORD=\"wrong\""));
			runBackupSet();
			out = Files.readString(new File(dir, "out.txt").toPath());
			assertTrue(out.contains("[UploadVMwareCmd.startBackup] Fail to produce VMHost"), out);
		}
		finally
		{
			server.stop();
			host.stop();
		}
	}

	/**
	 * A VMware set restored to where it was backed up from goes back onto its host: the restore
	 * logs in to the host, powers off the running VM it replaces and writes the VM's files the
	 * server holds into the VM's folder on the datastore; with a wrong host password it stops with
	 * the code's own message.
	 */
	@Test
	@Timeout(240)
	void aVMwareSetRestoredToItsOriginalLocationGoesBackOntoItsHost() throws Exception
	{
		File vm = makeVm();
		VSphereStandIn host = new VSphereStandIn(new File(dir, "esxi"), "root", "secret");
		int port = host.start(0);
		BackupServer server = start(new File(dir, "src"));
		try
		{
			File profile = setVMwareSet(port);
			// the host's files are written through its shell, from the set's restore folder under its local path
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("VM_USER=", "VM_OPTION=\"" + host.startShell(0)
				+ "\" LOCAL_COPY_PATH=\"" + dir + "/local\" VM_USER="));
			runBackupSet();
			// the VM's folder node, which the upload types by a literal the code keeps hidden, is put
			// on the server with the fields the upload gives it (UploadVMwareCmd.addVmNodes)
			VmHost vmHost = VmHost.createHost("127.0.0.1", "root", "secret", String.valueOf(port), "", null, VmType.VM_ESXI);
			GuestVm guest = (GuestVm) vmHost.getVms().get(0);
			File setDir = new File(dir, "data/users/ann/files").listFiles()[0];
			Properties node = new Properties();
			node.setProperty("PATH", "vm1");
			node.setProperty("ETYPE", "VMFOLDER_NODE");
			node.setProperty("FPMIT", "uuid=" + guest.getVmDirectory() + "|vmName=" + guest.getVmParentPath() + "|vmFolderPhysical="
				+ FileOps.getParent(vmHost.toLocalPath(guest.toFileInfo().getPath())));
			try (OutputStream out = new FileOutputStream(new File(setDir, "index/" + new File(setDir, "index").list()[0] + "/vm1.properties")))
			{
				node.store(out, null);
			}
			byte[] vmx = Files.readAllBytes(new File(vm, "vm1.vmx").toPath());
			byte[] vmsd = Files.readAllBytes(new File(vm, "vm1.vmsd").toPath());
			new File(vm, "vm1.vmx").delete();
			Files.writeString(new File(vm, "vm1.vmsd").toPath(), "changed\n");

			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet files = new RestoreFileSet(context, new BackupSetEntry2("BackupSet-1", "", setDir.getName(), "VMware Virtualization", ""));
			files.setBackupJob("Current");
			FileEntry selected = new FileEntry();
			selected.setFullPath("vm1");
			selected.setType("T");
			files.setIncludedFiles(new ArrayList(List.of(selected)));
			StringBuilder log = new StringBuilder();
			EventDispatcher events = new EventDispatcher();
			events.addListener(new EventAdapter()
			{
				public void onError(ListenerEvent e) { log.append(e.getData()).append('\n'); }
				public void onProgress(ListenerEvent e) { log.append(e.getData()).append('\n'); }
				public void onStopped(ListenerEvent e) { log.append(e.getData()).append('\n'); }
			});
			new RestoreJob(context, files, "", "", new RestoreOptions(), events, null).run();
			assertArrayEquals(vmx, Files.readAllBytes(new File(vm, "vm1.vmx").toPath()), log.toString());
			assertArrayEquals(vmsd, Files.readAllBytes(new File(vm, "vm1.vmsd").toPath()), log.toString());

			// the VM is on the host again and running: it is powered off before its files are replaced
			Files.writeString(new File(vm, "vm1.vmsd").toPath(), "changed\n");
			log.setLength(0);
			new RestoreJob(context, files, "", "", new RestoreOptions(), events, null).run();
			assertFalse(host.isPoweredOn("vm1"), log.toString());
			assertArrayEquals(vmsd, Files.readAllBytes(new File(vm, "vm1.vmsd").toPath()), log.toString());

			// with a wrong password the host refuses the login, and the restore stops with its own message
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("VM_PASSWORD=\"secret\"", "VM_PASSWORD=\"wrong\""));
			BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
			log.setLength(0);
			new RestoreJob(new BackupContext(dir + "/app", dir + "/home"), files, "", "", new RestoreOptions(), events, null).run();
			assertTrue(log.toString().endsWith(BackupContext.getResources().getMessage("RESTORE_STOP_BY_USER") + "\n"), log.toString());
		}
		finally
		{
			server.stop();
			host.stop();
		}
	}

	@Test
	@Timeout(240)
	void aHyperVSetStopsWithTheCodesOwnErrorWhereHyperVIsNotInstalled() throws Exception
	{
		BackupServer server = start(new File(dir, "src"));
		try
		{
			setType("Microsoft Windows Virtualization", "", "vm1");
			runBackupSet();
			assertTrue(Files.readString(new File(dir, "out.txt").toPath()).contains("MSVMExpt$hyperVNotInstalled: " + BackupContext.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND")));
		}
		finally
		{
			server.stop();
		}
	}

	/** The first component of the type inside the container. */
	private static <T> T find(java.awt.Container c, Class<T> type)
	{
		for (java.awt.Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof java.awt.Container && find((java.awt.Container) child, type) != null)
				return find((java.awt.Container) child, type);
		}
		return null;
	}

	@Test
	@Timeout(240)
	void theFileDecrypterShowsTheFilesOfALocalCopy() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		try
		{
			run("SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home");
		}
		finally
		{
			server.stop();
		}
		File set = new File(dir, "seed/files").listFiles()[0];
		new BackupContext(dir + "/app", dir + "/home");
		// the decrypt files wizard's panel, as it opens a set found in the folder to decrypt to where the files came from
		com.ixdaria.obc.ui.component.panel.explorer.JFileDecrypter decrypter = new com.ixdaria.obc.ui.component.panel.explorer.JFileDecrypter(false);
		decrypter.setBackupSetEntry(new BackupSetEntry2("BackupSet-1", set.getParent(), set.getName(), "FILE", ""));
		decrypter.setRestoreToOriginal(true);
		com.ixdaria.obc.ui.component.panel.explorer.JTreeExplorer tree = find(decrypter, com.ixdaria.obc.ui.component.panel.explorer.JTreeExplorer.class);
		tree.selectPath(src.getPath());
		assertEquals(src.getPath(), tree.getSelectedPath());
		javax.swing.JTable files = find(decrypter, javax.swing.JTable.class);
		TreeSet shown = new TreeSet();
		for (int row = 0; row < files.getRowCount(); row++)
			shown.add(String.valueOf(files.getValueAt(row, 0)));
		assertEquals("[a.txt, sub]", shown.toString());
	}

	/** What the server keeps of the file in the set's jobs: the fields of each upload, deletes too. */
	private static String uploads(File setDir, File file) throws Exception
	{
		StringBuilder fields = new StringBuilder();
		for (File job : new File(setDir, "index").listFiles())
		{
			File entry = new File(job, file.getPath() + ".properties");
			if (entry.isFile())
				fields.append(job.getName()).append('\n').append(Files.readString(entry.toPath()));
		}
		return fields.toString();
	}

	private static void await(File log, java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		// the condition is not asked again once met: the server may be rewriting what it read
		boolean met = false;
		for (int i = 0; i < 1500 && !(met = done.call()); i++)
			Thread.sleep(100);
		assertTrue(met, log.isFile() ? Files.readString(log.toPath()) : "");
	}

	/**
	 * The CDP service (RunCDP APP_HOME) sends a file created, changed and deleted in the folder of
	 * a set with CDP on to the server, in the jobs of its interval, and ends at its ipc stop file;
	 * a set with CDP off sends nothing; in a set with CDP_MIN_UPDATE_MINUTES, a file changed again within
	 * them is sent once; a folder added to the set on the server is sent from once ListBackupSet has
	 * kept the new profile.
	 */
	@Test
	@Timeout(300)
	void theCdpServiceSendsTheChangesOfASetWithCdpOn() throws Exception
	{
		File src = new File(dir, "src");
		File other = new File(dir, "other");
		File often = new File(dir, "often");
		other.mkdirs();
		often.mkdirs();
		File data = new File(dir, "data");
		BackupServer server = start(src);
		Process cdp = null;
		try
		{
			// CDP on for the account and the set, with an interval of a minute; a second set without it
			File profile = new File(data, "users/ann/profile.xml");
			String xml = Files.readString(profile.toPath());
			String set = xml.replaceAll("(?s).*(<BACKUP_SET .*</BACKUP_SET>).*", "$1");
			Files.writeString(profile.toPath(), xml.replace("ENABLED_CDP=\"N\"", "ENABLED_CDP=\"Y\"").replace(set,
				set.replace("<BACKUP_SET ", "<BACKUP_SET CDP=\"Y\" CDP_INTERVAL=\"1\" ")
				+ set.replaceAll(" ID=\"\\d+\"", " ID=\"7\"").replace("BackupSet-1", "Other").replace(src.getPath(), other.getPath())
				+ set.replaceAll(" ID=\"\\d+\"", " ID=\"8\"").replace("BackupSet-1", "Often").replace(src.getPath(), often.getPath())
					.replace("<BACKUP_SET ", "<BACKUP_SET CDP=\"Y\" CDP_INTERVAL=\"1\" CDP_MIN_UPDATE_MINUTES=\"10\" ")));
			File setDir = new File(data, "users/ann/files/" + set.replaceAll("(?s).* ID=\"(\\d+)\".*", "$1"));
			// the login also listed in a second home (its server spelled another way) runs once
			new File(dir, "home2/config").mkdirs();
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home2/config/config.sys"));
			sys.setId("ann");
			sys.setHost("localhost:" + server.getPort());
			sys.save();
			Files.writeString(new File(dir, "app/home.txt").toPath(), dir + "/home2\n" + dir + "/home\n");
			File log = new File(dir, "app/log/info.log");
			cdp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true",
				"com.ixdaria.obc.core.bset.file.cdp.RunCDP", dir + "/app")
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
			await(log, () -> log.isFile() && Files.readString(log.toPath()).contains("Start Continuous Data Protection for BackupSet: 'BackupSet-1"));
			Thread.sleep(2000);
			assertTrue(Files.readString(log.toPath()).contains("home2' Reason: Another Continuous Data Protection contain the same user"));

			File made = new File(src, "made.txt");
			Files.writeString(made.toPath(), "one");
			Files.writeString(new File(other, "not-sent.txt").toPath(), "one");
			File twice = new File(often, "twice.txt");
			File oftenDir = new File(data, "users/ann/files/8");
			Files.writeString(twice.toPath(), "one");
			await(log, () -> new File(setDir, "index").isDirectory() && uploads(setDir, made).contains("OSIZE=3"));
			await(log, () -> new File(oftenDir, "index").isDirectory() && uploads(oftenDir, twice).contains("OSIZE=3"));
			// the job is the set's interval, the minute before the change
			String job = uploads(setDir, made).substring(0, 19);
			assertTrue(System.currentTimeMillis() - new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(job).getTime() < 180000, job);

			Files.writeString(made.toPath(), "one and two");
			Files.writeString(twice.toPath(), "one and two");
			await(log, () -> uploads(setDir, made).contains("OSIZE=11"));
			Files.delete(made.toPath());
			await(log, () -> uploads(setDir, made).contains("DELETED=Y"));
			assertFalse(new File(data, "users/ann/files/7").exists());
			assertFalse(uploads(oftenDir, twice).contains("OSIZE=11"), uploads(oftenDir, twice));

			// a folder added to the set on the server: ListBackupSet keeps the new profile, which the service takes
			File added = new File(dir, "added");
			added.mkdirs();
			Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace(">" + src + "<", ">" + src + "</SEL-SOURCE><SEL-SOURCE>" + added + "<"));
			run("ListBackupSet", dir + "/app", dir + "/home");
			await(log, () -> Files.readString(log.toPath()).contains("Reload Continuous"));
			File late = new File(added, "late.txt");
			Files.writeString(late.toPath(), "new");
			await(log, () -> uploads(setDir, late).contains("OSIZE=3"));

			Files.writeString(new File(dir, "app/ipc/stop").toPath(), "");
			assertTrue(cdp.waitFor(90, TimeUnit.SECONDS), Files.readString(log.toPath()));
			assertTrue(Files.readString(new File(data, "users/ann/logs/" + setDir.getName() + ".log").toPath()).contains("CdpEndBackup"));
		}
		finally
		{
			if (cdp != null)
				cdp.destroy();
			server.stop();
		}
	}

	/**
	 * A file in a folder that the CDP service sent whole is sent again when it changes later.
	 */
	@Test
	@Timeout(300)
	void theCdpServiceSendsALaterChangeInAFolderItSentWhole() throws Exception
	{
		File src = new File(dir, "src");
		BackupServer server = start(src);
		File profile = new File(dir, "data/users/ann/profile.xml");
		String xml = Files.readString(profile.toPath());
		Files.writeString(profile.toPath(), xml.replace("ENABLED_CDP=\"N\"", "ENABLED_CDP=\"Y\"").replace("<BACKUP_SET ", "<BACKUP_SET CDP=\"Y\" CDP_INTERVAL=\"1\" "));
		File setDir = new File(dir, "data/users/ann/files/" + xml.replaceAll("(?s).*<BACKUP_SET .*? ID=\"(\\d+)\".*", "$1"));
		Files.writeString(new File(dir, "app/home.txt").toPath(), dir + "/home\n");
		File log = new File(dir, "app/log/info.log");
		Process cdp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true",
			"com.ixdaria.obc.core.bset.file.cdp.RunCDP", dir + "/app")
			.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		try
		{
			await(log, () -> log.isFile() && Files.readString(log.toPath()).contains("Start Continuous Data Protection for BackupSet"));
			Thread.sleep(2000);
			File made = new File(src, "made/in.txt");
			made.getParentFile().mkdirs();
			Files.writeString(made.toPath(), "one");
			await(log, () -> new File(setDir, "index").isDirectory() && uploads(setDir, made).contains("OSIZE=3"));
			Files.writeString(made.toPath(), "one and two");
			await(log, () -> uploads(setDir, made).contains("OSIZE=11"));
		}
		finally
		{
			cdp.destroy();
			server.stop();
		}
	}
}
