import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.DeleteBackupFileTask;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreJob;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.EncryptKeyDialog;
import com.ixdaria.obc.ui.component.panel.JOBMInFileDeltaSettingPanel;

import backupserver.BackupServer;

/**
 * What RunBackupSet backs up (in the backup engine's block format) comes back from the backup
 * server stand-in through the restore job, byte for byte, the latest copy of each file or that of
 * an earlier job (with the set's in-file delta on, a changed file goes as a delta of the copy before
 * and is rebuilt from both); a stored copy that fails its checksum is not put in place.
 */
class RestoreTest
{
	static
	{
		// the code's own switches to its pure Java file access (the native *nix libraries are not here)
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
	}

	@TempDir
	File dir;

	private void runBackupSet() throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + new File(dir, "user"), "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true",
			"-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "RunBackupSet", dir + "/app", "BackupSet-1", "", dir + "/home")
			.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		try (OutputStream in = p.getOutputStream())
		{
			in.write("y\n".getBytes());
		}
		p.waitFor(90, TimeUnit.SECONDS);
	}

	/**
	 * Restores the files to the folder, asking the dialog for keys; returns the errors and the end
	 * message the restore reported.
	 */
	private String restore(BackupContext context, RestoreFileSet files, File out, EncryptKeyDialog keys)
	{
		StringBuilder log = new StringBuilder();
		EventDispatcher events = new EventDispatcher();
		events.addListener(new EventAdapter()
		{
			public void onError(ListenerEvent event)
			{
				log.append(event.getData()).append('\n');
			}

			public void onStopped(ListenerEvent event)
			{
				log.append(event.getData()).append('\n');
			}
		});
		new RestoreJob(context, files, "", out.getPath(), new RestoreOptions(), events, keys).run();
		return log.toString();
	}

	/**
	 * The stand-in with the account "ann" backing up src, its set with the given settings, and the
	 * client's home logged in to it with the profile fetched.
	 */
	private BackupServer start(File src, String settings) throws Exception
	{
		File server = new File(dir, "data");
		server.mkdirs();
		Files.writeString(new File(server, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {server.getPath(), "adduser", "ann", "secret", src.getPath()});
		File profile = new File(server, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<BACKUP_SET ", "<BACKUP_SET " + settings + "TEMP_DIR=\"" + dir + "/temp\" WORKING_DIR=\"" + dir + "/temp\" "));
		BackupServer backupServer = BackupServer.start(server);
		ServerRequest.resetHttp();
		new File(dir, "app").mkdirs();
		ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
		sys.setId("ann");
		sys.setPassword("secret");
		sys.setHost("127.0.0.1:" + backupServer.getPort());
		sys.setProtocol("http");
		sys.save();
		BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
		return backupServer;
	}

	/** The files under src of the set's latest backup. */
	private RestoreFileSet latest(BackupContext context, File src)
	{
		RestoreFileSet files = new RestoreFileSet(context, new BackupSetEntry2("BackupSet-1", "", new File(dir, "data/users/ann/files").list()[0], "FILE", ""));
		files.setBackupJob("Current");
		FileEntry selected = new FileEntry();
		selected.setFullPath(src.getPath());
		selected.setType("T");
		ArrayList included = new ArrayList();
		included.add(selected);
		files.setIncludedFiles(included);
		return files;
	}

	@Test
	@Timeout(240)
	void theLatestCopyOfEachFileComesBack() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		File a = new File(src, "a.txt");
		File b = new File(src, "sub/b.bin");
		Files.writeString(a.toPath(), "hello");
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		Files.write(b.toPath(), data);
		File server = new File(dir, "data");
		BackupServer backupServer = start(src, "DELTA=\"Y\" DELTA_MODE=\"I\" DELTA_RATIO=\"50\" MAX_DELTA_COUNT=\"100\" ");
		try
		{
			runBackupSet();
			// a changed file goes in a job of its own; the other one stays in the first job
			Files.writeString(a.toPath(), "hello again");
			a.setLastModified(a.lastModified() + 2000);
			byte[] before = data.clone();
			data[100000] ^= 1;
			Files.write(b.toPath(), data);
			b.setLastModified(b.lastModified() + 2000);
			runBackupSet();

			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			String setId = new File(server, "users/ann/files").list()[0];
			RestoreFileSet files = latest(context, src);
			File out = new File(dir, "restored");
			String log = restore(context, files, out, null);
			assertEquals("hello again", Files.readString(new File(out, a.getPath()).toPath()), log);
			assertArrayEquals(data, Files.readAllBytes(new File(out, b.getPath()).toPath()));
			assertEquals(BackupContext.getResources().getMessage("RESTORE_STOP_SUCCESS") + "\n", log);
			// each gets back the time it had when backed up, the rebuilt one too
			assertEquals(a.lastModified(), new File(out, a.getPath()).lastModified());
			assertEquals(b.lastModified(), new File(out, b.getPath()).lastModified());

			// the first backup job gives the files as they were at its time
			File setDir = new File(server, "users/ann/files/" + setId);
			String[] jobs = setDir.list((d, name) -> name.matches("[-0-9]{19}"));
			Arrays.sort(jobs);
			assertTrue(new File(setDir, jobs[1] + b.getPath()).length() < data.length / 10, "the second job keeps a delta of the changed file");
			files.setBackupJob(jobs[0]);
			out = new File(dir, "first");
			log = restore(context, files, out, null);
			assertEquals("hello", Files.readString(new File(out, a.getPath()).toPath()), log);
			assertArrayEquals(before, Files.readAllBytes(new File(out, b.getPath()).toPath()));
			files.setBackupJob("Current");

			// a stored file whose bytes no longer give the checksum of its upload is not put in place
			for (String job : setDir.list())
			{
				File stored = new File(setDir, job + b.getPath());
				if (stored.isFile())
				{
					try (RandomAccessFile f = new RandomAccessFile(stored, "rw"))
					{
						f.seek(f.length() - 1);
						int last = f.read();
						f.seek(f.length() - 1);
						f.write(last ^ 1);
					}
				}
			}
			out = new File(dir, "again");
			log = restore(context, files, out, null);
			assertFalse(new File(out, b.getPath()).exists(), log);
			assertTrue(log.endsWith(BackupContext.getResources().getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR") + "\n"), log);
			assertEquals("hello again", Files.readString(new File(out, a.getPath()).toPath()), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * Differential: each change goes as a delta of the full copy, until the set's number of deltas
	 * is reached and the file goes in full again; each job comes back as it was, and a run with
	 * nothing changed makes no job.
	 */
	@Test
	@Timeout(240)
	void differentialDeltasUpToTheirNumberThenAFullCopy() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		File b = new File(src, "b.bin");
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		BackupServer backupServer = start(src, "DELTA=\"Y\" DELTA_MODE=\"D\" DELTA_RATIO=\"50\" MAX_DELTA_COUNT=\"2\" ");
		try
		{
			byte[] second = null;
			for (int i = 0; i < 5; i++)
			{
				data[i * 30000] ^= i < 4 ? 1 : 0;
				Files.write(b.toPath(), data);
				b.setLastModified(1700000000000L + Math.min(i, 3) * 2000);
				second = i == 2 ? data.clone() : second;
				runBackupSet();
			}
			File setDir = new File(dir, "data/users/ann/files").listFiles()[0];
			String[] jobs = setDir.list((d, name) -> name.matches("[-0-9]{19}"));
			Arrays.sort(jobs);
			assertEquals(4, jobs.length);
			for (int i = 1; i < 4; i++)
				assertEquals(i < 3, new File(setDir, jobs[i] + b.getPath()).length() < data.length / 10, jobs[i]);

			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet files = latest(context, src);
			files.setBackupJob(jobs[2]);
			String log = restore(context, files, new File(dir, "second"), null);
			assertArrayEquals(second, Files.readAllBytes(new File(dir, "second" + b).toPath()), log);
			log = restore(context, latest(context, src), new File(dir, "current"), null);
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "current" + b).toPath()), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * The in-file delta the settings page turns on, with the block size it picks (1 KB), sends a
	 * changed file as a delta of blocks of that size, and the restore rebuilds the file.
	 */
	@Test
	@Timeout(240)
	void theSettingsPagesDeltaAndBlockSizeAreUsed() throws Exception
	{
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("BACKUP_SET");
		JOBMInFileDeltaSettingPanel panel = (JOBMInFileDeltaSettingPanel) JOBMInFileDeltaSettingPanel.createPanel();
		panel.setBackupSet(new BackupSet(element));
		for (String name : new String[] {"jEnableDeltaCheckBox", "jBlockSizeComboBox", "jMinSizeComboBox"})
		{
			Field field = JOBMInFileDeltaSettingPanel.class.getDeclaredField(name);
			field.setAccessible(true);
			Object box = field.get(panel);
			if (box instanceof JIxdariaCheckBoxPanel)
				((JIxdariaCheckBoxPanel) box).setSelected(true);
			else if (name.startsWith("jBlock"))
				((JComboBox) box).setSelectedIndex(1);
			else
				((JComboBox) box).getEditor().setItem("0");
		}
		panel.save();
		String settings = "";
		for (int i = 0; i < element.getAttributes().getLength(); i++)
			settings += element.getAttributes().item(i) + " ";

		File src = new File(dir, "src");
		src.mkdirs();
		File b = new File(src, "b.bin");
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		Files.write(b.toPath(), data);
		BackupServer backupServer = start(src, settings);
		try
		{
			runBackupSet();
			data[100000] ^= 1;
			Files.write(b.toPath(), data);
			b.setLastModified(b.lastModified() + 2000);
			runBackupSet();
			File setDir = new File(dir, "data/users/ann/files").listFiles()[0];
			String[] jobs = setDir.list((d, name) -> name.matches("[-0-9]{19}"));
			Arrays.sort(jobs);
			assertTrue(new File(setDir, jobs[1] + b.getPath()).length() < 3000, settings);
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			String log = restore(context, latest(context, src), new File(dir, "restored"), null);
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "restored" + b).toPath()), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * A set encrypted with the key config.sys keeps for it comes back once the user gives that key
	 * when asked; a wrong key, asked again and then skipped, leaves the file out as an incorrect key.
	 */
	@Test
	@Timeout(240)
	void anEncryptedSetComesBackWithTheKeyGivenWhenAsked() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		BackupServer backupServer = start(src, "");
		try
		{
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
			sys.load();
			sys.setBackupSetConfig(((BackupSet) context.getProfile().getBackupSets().get(0)).getId(),
				new CryptoSettings("s3cret", "AES", "ECB", "PKCS7Padding", 256));
			sys.save();
			runBackupSet();

			KeyAnswers wrong = new KeyAnswers("wrong", null);
			File out = new File(dir, "refused");
			String log = restore(context, latest(context, src), out, wrong);
			assertFalse(new File(out, src + "/a.txt").exists(), log);
			assertEquals(2, wrong.shown, log);
			assertTrue(log.contains(BackupContext.getResources().getMessage("RESTORER_INCORRECT_KEY")), log);
			assertTrue(log.endsWith(BackupContext.getResources().getMessage("RESTORE_STOP_SUCCESS_WITH_ERROR") + "\n"), log);

			out = new File(dir, "restored");
			log = restore(context, latest(context, src), out, new KeyAnswers("s3cret"));
			assertEquals("hello", Files.readString(new File(out, src + "/a.txt").toPath()), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * A file the user deletes from the set on the server (the delete task of the restore wizard)
	 * no longer comes back in a restore; the other files of the set still do.
	 */
	@Test
	@Timeout(240)
	void aFileDeletedOnTheServerNoLongerComesBack() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.writeString(new File(src, "sub/b.txt").toPath(), "kept");
		BackupServer backupServer = start(src, "");
		try
		{
			runBackupSet();
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet chosen = latest(context, src);
			FileEntry a = new FileEntry();
			a.setFullPath(src + "/a.txt");
			a.setType("F");
			chosen.getIncludedFiles().set(0, a);
			new DeleteBackupFileTask(context, chosen, null, "delete", new EventDispatcher()).run();

			File out = new File(dir, "restored");
			String log = restore(context, latest(context, src), out, null);
			assertEquals("kept", Files.readString(new File(out, src + "/sub/b.txt").toPath()), log);
			assertFalse(new File(out, src + "/a.txt").exists(), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * With all files shown (the restore wizard's "Show all files", backup job ""), a file deleted
	 * from the source before the last backup comes back with the others.
	 */
	@Test
	@Timeout(240)
	void aFileDeletedFromTheSourceComesBackWhenAllFilesAreShown() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.writeString(new File(src, "b.txt").toPath(), "gone");
		BackupServer backupServer = start(src, "");
		try
		{
			runBackupSet();
			Files.delete(new File(src, "b.txt").toPath());
			runBackupSet();
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet all = latest(context, src);
			all.setBackupJob("");
			File out = new File(dir, "all");
			String log = restore(context, all, out, null);
			assertEquals("gone", Files.readString(new File(out, src + "/b.txt").toPath()), log);
			assertEquals("hello", Files.readString(new File(out, src + "/a.txt").toPath()), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * A folder unchecked under the checked one stays out of the restore; a file a search finds in
	 * the listing of its folder, chosen on its own, comes back without the rest.
	 */
	@Test
	@Timeout(240)
	void anUncheckedFolderStaysOutAndAFoundFileComesBackAlone() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.writeString(new File(src, "sub/b.txt").toPath(), "found");
		BackupServer backupServer = start(src, "");
		try
		{
			runBackupSet();
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			RestoreFileSet chosen = latest(context, src);
			for (Object listed : RestoreListCmd.listBackupFiles(context, src.getPath(), chosen.getJobName(), "Current", "DIR", ""))
			{
				if (((FileEntry) listed).getName().equals("sub"))
					chosen.registerEntry((FileEntry) listed);
			}
			File out = new File(dir, "unchecked");
			String log = restore(context, chosen, out, null);
			assertEquals("hello", Files.readString(new File(out, src + "/a.txt").toPath()), log);
			assertFalse(new File(out, src + "/sub/b.txt").exists(), log);

			RestoreFileSet found = latest(context, src);
			found.getIncludedFiles().clear();
			for (Object listed : RestoreListCmd.listBackupFiles(context, src + "/sub", found.getJobName(), "Current", "DIR", ""))
			{
				if (((FileEntry) listed).getName().equals("b.txt"))
					found.getIncludedFiles().add(listed);
			}
			out = new File(dir, "found");
			log = restore(context, found, out, null);
			assertEquals("found", Files.readString(new File(out, src + "/sub/b.txt").toPath()), log);
			assertFalse(new File(out, src + "/a.txt").exists(), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * With the restore wizard's filter (a file name ending in ".txt", the match types of its filter
	 * panel), only the chosen files that match come back, those in a subfolder too.
	 */
	@Test
	@Timeout(240)
	void aFilterRestoresOnlyTheFilesItMatches() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.writeString(new File(src, "b.log").toPath(), "log");
		Files.writeString(new File(src, "sub/c.TXT").toPath(), "sub");
		BackupServer backupServer = start(src, "");
		try
		{
			runBackupSet();
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			File out = new File(dir, "filtered");
			new RestoreJob(context, latest(context, src), "", out.getPath(), new RestoreOptions(), new EventDispatcher())
			{
				{
					restoreContext.restoreTree = new DecryptOptions(".txt", "endWith", "toFile");
				}
			}.run();
			assertEquals("hello", Files.readString(new File(out, src + "/a.txt").toPath()));
			assertEquals("sub", Files.readString(new File(out, src + "/sub/c.TXT").toPath()));
			assertFalse(new File(out, src + "/b.log").exists());
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * A link in the set, to a file of the set (as written, relative) or to a folder outside it, is
	 * backed up as a link and comes back as a link to the same target; what it points to outside
	 * the set is not backed up with it, and a link removed before the next backup does not come back.
	 */
	@Test
	@Timeout(240)
	void aLinkComesBackAsALinkToItsTarget() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		File outside = new File(dir, "outside");
		outside.mkdirs();
		Files.writeString(new File(outside, "o.txt").toPath(), "out");
		Files.createSymbolicLink(new File(src, "la").toPath(), Path.of("a.txt"));
		Files.createSymbolicLink(new File(src, "lout").toPath(), outside.toPath());
		Files.createSymbolicLink(new File(src, "gone").toPath(), Path.of("a.txt"));
		BackupServer backupServer = start(src, "");
		try
		{
			runBackupSet();
			Files.delete(new File(src, "gone").toPath());
			runBackupSet();
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			File out = new File(dir, "restored");
			String log = restore(context, latest(context, src), out, null);
			assertEquals("hello", Files.readString(new File(out, src + "/a.txt").toPath()), log);
			assertEquals(Path.of("a.txt"), Files.readSymbolicLink(new File(out, src + "/la").toPath()), log);
			assertEquals(outside.toPath(), Files.readSymbolicLink(new File(out, src + "/lout").toPath()), log);
			assertFalse(new File(out, outside + "/o.txt").exists(), log);
			assertFalse(Files.exists(new File(out, src + "/gone").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS), log);
			assertEquals(BackupContext.getResources().getMessage("RESTORE_STOP_SUCCESS") + "\n", log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * A set that follows links (FOLLOW_LINK) backs up the files of a folder a link in it points to
	 * outside the set, under that folder's own path, and they come back from there.
	 */
	@Test
	@Timeout(240)
	void aFollowedLinkBacksUpTheFolderItPointsTo() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		File outside = new File(dir, "outside");
		new File(outside, "sub").mkdirs();
		Files.writeString(new File(outside, "sub/o.txt").toPath(), "out");
		Files.createSymbolicLink(new File(src, "lout").toPath(), outside.toPath());
		BackupServer backupServer = start(src, "FOLLOW_LINK=\"Y\" ");
		try
		{
			runBackupSet();
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			File out = new File(dir, "restored");
			String log = restore(context, latest(context, outside), out, null);
			assertEquals("out", Files.readString(new File(out, outside + "/sub/o.txt").toPath()), log);
		}
		finally
		{
			backupServer.stop();
		}
	}

	/** The user's answers to the key prompts in turn: a key (OK), or null for Skip. */
	static class KeyAnswers implements EncryptKeyDialog
	{
		private final String[] answers;
		int shown = 0;

		KeyAnswers(String... answers)
		{
			this.answers = answers;
		}

		public void show(String msg, String keyId)
		{
			shown++;
		}

		public int getStatus()
		{
			return getKey() == null ? 2 : 1;
		}

		public String getKey()
		{
			return answers[Math.min(shown, answers.length) - 1];
		}
	}
}
