/*
 * Tests the scheduler by compiling small main classes into the bin of a temporary application
 * home, then starting obcs, a set scheduler or a database task and reading the files that the
 * child processes leave in a user home. That home's config.sys names the backup server, so a
 * server must be started before the home can be given its port.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.backup.BasicBackupSetScheduler;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.EventLog;
import com.ixdaria.backup.MySqlTask;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.net.BaseRequest;
import com.ixdaria.obc.ScheduleEntry;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * The scheduler service and its backup set schedulers: the backups they start are child processes
 * of classes in the application home's bin (here stand-ins that record their arguments).
 */
class ObcsTest
{
	@TempDir
	File dir;

	/**
	 * An application home whose bin holds the given main classes, each with the given body.
	 */
	private File app(String... classesAndBodies) throws Exception
	{
		File bin = new File(dir, "app/bin");
		bin.mkdirs();
		// Arguments come in pairs, class name then body; an odd count fails on the missing body.
		for (int i = 0; i < classesAndBodies.length; i += 2)
		{
			File src = new File(dir, classesAndBodies[i] + ".java");
			// The body becomes main's code, with its arguments as a and with java.io.File and
			// java.nio.file imported.
			Files.writeString(src.toPath(), "import java.io.File; import java.nio.file.*; public class " + classesAndBodies[i]
				+ " { public static void main(String[] a) throws Exception { " + classesAndBodies[i + 1] + " } }");
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", bin.getPath(), src.getPath()));
		}
		return bin.getParentFile();
	}

	/** Records its arguments, then keeps the set's running file fresh until the set's stop file appears. */
	private File app() throws Exception
	{
		// As the expected arguments below show, a[1] is the set id and a[3] the user home. The
		// loop rewrites the running file every 100 ms for at most 150 turns, about 15 s, and
		// stopped.txt then records whether the stop file appeared.
		return app("RunBackupSet", "Files.writeString(Path.of(a[3], \"args.txt\"), String.join(\" \", a) + \" \" + System.getProperty(\"com.ixdaria.obcs.sch.scheduler\"));"
			+ " File ipc = new File(a[3], \"ipc/BackupSet/\" + a[1]); ipc.mkdirs();"
			+ " for (int i = 0; i < 150 && !new File(ipc, \"stop\").exists(); i++) { Files.writeString(new File(ipc, \"running\").toPath(), \"BACKUP\"); Thread.sleep(100); }"
			+ " Files.writeString(Path.of(a[3], \"stopped.txt\"), \"\" + new File(ipc, \"stop\").exists());");
	}

	private File home(String host) throws Exception
	{
		File home = new File(dir, "home");
		new File(home, "config").mkdirs();
		ConfigurationFile config = new ConfigurationFile(new File(home, "config/config.sys"));
		config.setId("ann");
		config.setPassword("secret");
		config.setProtocol("http");
		config.setHost(host);
		config.save();
		return home;
	}

	/**
	 * Polls every 100 ms for up to 30 s, then waits 300 ms more so a new file has its content; an
	 * absent file is still returned, and reading it then fails.
	 */
	private static File await(File f) throws InterruptedException
	{
		for (int i = 0; i < 300 && !f.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(300);
		return f;
	}

	@Test
	void aRequestedBackupRunsAsRunBackupSetAndStoppingTheSchedulerStopsIt() throws Exception
	{
		File data = new File(dir, "data");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", data.getPath()});
		File profile = new File(data, "users/ann/profile.xml");
		String xml = Files.readString(profile.toPath());
		Files.writeString(profile.toPath(), xml.replace("<BACKUP_SET ", "<BACKUP_SET SERVER_INITIATED=\"Y\" "));
		// The greedy leading .* makes the last BACKUP_SET's ID win: with <BACKUP_SET NAME="x"
		// ID="12"/> the result is 12, and text with no match comes back unchanged.
		String id = xml.replaceAll("(?s).*<BACKUP_SET[^>]* ID=\"(\\d+)\".*", "$1");
		BaseRequest.resetConnector();
		BackupServer server = BackupServer.start(data);
		try
		{
			File app = app();
			File home = home("127.0.0.1:" + server.getPort());
			Files.writeString(new File(app, "home.txt").toPath(), home.getPath() + "\n");

			// make_Scheduler keeps running until the stop file below, hence its own thread; a
			// checked exception ends that thread as an unchecked one.
			Thread scheduler = new Thread(() -> {
				try
				{
					new obcs(app.getPath()).make_Scheduler();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			scheduler.start();
			// Expected: the app home, the set id, FILE, the user home, then the value of the
			// scheduler property the child saw, true.
			assertEquals(app.getAbsolutePath() + " " + id + " FILE " + home.getAbsolutePath() + " true",
				Files.readString(await(new File(home, "args.txt")).toPath()));

			// This stop file must end make_Scheduler within the 20 s join; stopped.txt holding
			// true shows that the running child saw its own stop file.
			Files.writeString(new File(app, "ipc/Scheduler/stop").toPath(), "");
			scheduler.join(20000);
			assertFalse(scheduler.isAlive());
			assertEquals("true", Files.readString(await(new File(home, "stopped.txt")).toPath()));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void aScheduledBackupIsStoppedAtTheEndOfItsBackupWindow() throws Exception
	{
		File app = app();
		File home = home("127.0.0.1:1");
		BackupContext context = new BackupContext(app.getPath(), home.getPath());
		context.setProfile(new CdpUtil(context, new ByteArrayInputStream("<ROOT><USER/><BACKUP_SET ID=\"7\" NAME=\"s\" TYPE=\"FILE\"/></ROOT>".getBytes())));
		BackupSet set = context.getProfile().getBackupSet("7");
		long now = System.currentTimeMillis();

		// The window ends 2 s after now, well before the child's own 15 s limit, so stopped.txt is
		// missing just after the start and holds true once the window closes.
		new BasicBackupSetScheduler(context, set, new EventLog(), null).runBackup(new ScheduleEntry("1", "d", now, now + 2000, "FILE", false));
		assertTrue(Files.readString(await(new File(home, "args.txt")).toPath()).contains(" 7 FILE "));
		assertFalse(new File(home, "stopped.txt").exists());
		assertEquals("true", Files.readString(await(new File(home, "stopped.txt")).toPath()));
	}

	@Test
	void aDatabaseSetIsSpooledThenUploadedByTwoProcesses() throws Exception
	{
		// Each step waits 500 ms, then appends its name, a[1] and a[3] to steps.txt in the home
		// given as a[4].
		String step = "Thread.sleep(500); Files.writeString(Path.of(a[4], \"steps.txt\"), STEP + \" \" + a[1] + \" \" + a[3] + \"\\n\", StandardOpenOption.CREATE, StandardOpenOption.APPEND);";
		File app = app("SpoolMySQLData", step.replace("STEP", "\"spool\""), "UploadMySQLData", step.replace("STEP", "\"upload\""));
		File home = home("127.0.0.1:1");
		BackupContext context = new BackupContext(app.getPath(), home.getPath());
		context.setProfile(new CdpUtil(context, new ByteArrayInputStream("<ROOT><USER/><BACKUP_SET ID=\"8\" NAME=\"db\" TYPE=\"MySQL\"/></ROOT>".getBytes())));
		MySqlTask task = new MySqlTask(context, context.getProfile().getBackupSet("8"), new EventLog(), null);
		try
		{
			task.queueTask(new ScheduleEntry("1", "d", System.currentTimeMillis(), -1, "DATABASE", false));
			File steps = new File(home, "steps.txt");
			// Polls up to 30 s for the upload line; the exact text then proves that spooling ran
			// first and that each step ran once.
			for (int i = 0; i < 300 && !(steps.exists() && Files.readString(steps.toPath()).contains("upload")); i++)
				Thread.sleep(100);
			assertEquals("spool 8 DATABASE\nupload 8 DATABASE\n", Files.readString(steps.toPath()));
		}
		finally
		{
			task.terminate();
		}
	}

	@Test
	void aDueSetIsBackedUpToTheServerByTheRealRunBackupSet() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		File data = new File(dir, "data");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", src.getPath()});
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<BACKUP_SET ", "<BACKUP_SET SERVER_INITIATED=\"Y\" "));
		BackupServer server = BackupServer.start(data);
		Process p = null;
		try
		{
			// the children's class path bin/obc-lib.jar: a jar whose manifest names this build's classes
			File app = new File(dir, "app");
			new File(app, "bin").mkdirs();
			Manifest m = new Manifest();
			m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			StringBuilder cp = new StringBuilder();
			// Each class path entry goes in as a file URI followed by a space, the separator that
			// a manifest Class-Path uses.
			for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
				cp.append(new File(e).toURI()).append(' ');
			m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString());
			new JarOutputStream(new FileOutputStream(new File(app, "bin/obc-lib.jar")), m).close();
			File home = home("127.0.0.1:" + server.getPort());
			Files.writeString(new File(app, "home.txt").toPath(), home.getPath() + "\n");

			// The real obcs runs in its own JVM with this test's class path; its output goes to
			// out.txt, which is shown if no job appears.
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "obcs", app.getPath());
			// the code's own switches to its pure Java file access, handed on to the children
			pb.environment().put("JAVA_TOOL_OPTIONS", "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true -Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true");
			p = pb.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
			File[] jobs = null;
			// Waits up to 90 s for a job folder holding the file; src's absolute path is appended
			// directly to the job folder's name, followed by /a.txt.
			for (int i = 0; i < 900 && (jobs == null || jobs.length == 0); i++)
			{
				Thread.sleep(100);
				File[] sets = new File(data, "users/ann/files").listFiles();
				jobs = sets == null || sets.length == 0 ? null : sets[0].listFiles((d, name) -> new File(d, name + src + "/a.txt").isFile());
			}
			assertEquals(1, jobs == null ? 0 : jobs.length, Files.readString(new File(dir, "out.txt").toPath()));
			Files.writeString(new File(app, "ipc/Scheduler/stop").toPath(), "");
			// After the stop file is written, the obcs process must exit within 30 s.
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			// the set names no TEMP_DIR: it works in the user home's temp folder
			assertTrue(new File(home, "temp/" + jobs[0].getParentFile().getName()).isDirectory());
		}
		finally
		{
			if (p != null)
				p.destroyForcibly();
			server.stop();
		}
	}
}
