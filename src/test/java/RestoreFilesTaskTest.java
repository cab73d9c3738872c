/*
 * Runs one end-to-end pass. A backup server with user ann is started from a temporary data folder,
 * and RunBackupSet backs up src in a child JVM. The restore page's tree and date cell are then
 * checked, and RestoreFilesTask brings the folder back so its bytes can be compared. A second
 * restore, cancelled at its first folder, must not report completion.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.backup.RestoreEvent;
import com.ixdaria.backup.RestoreFilesTask;
import com.ixdaria.backup.RestoreListenerAdapter;
import com.ixdaria.backup.RestoreOptions;
import com.ixdaria.backup.RestoreSet;
import com.ixdaria.backup.TempDirOption;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.ServerRequest;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.component.panel.explorer.JFileRestorer;

import backupserver.BackupServer;

/**
 * The desktop's restore job (RestoreFilesTask, as ActionHandler starts it) brings back from the
 * backup server stand-in, byte for byte, what RunBackupSet backed up, and ends with the success
 * message.
 */
class RestoreFilesTaskTest
{
	/**
	 * Set in a static block so they hold in this JVM before any test code runs; the child JVM gets
	 * the same switches with -D.
	 */
	static
	{
		System.setProperty("com.ixdaria.afc.util.nix.DefaultUtil.force", "true");
		System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
	}

	@TempDir
	File dir;

	@Test
	@Timeout(240)
	void theBackedUpFilesComeBack() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		byte[] data = new byte[200000];
		new java.util.Random(1).nextBytes(data);
		Files.write(new File(src, "sub/b.bin").toPath(), data);
		File server = new File(dir, "data");
		server.mkdirs();
		Files.writeString(new File(server, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {server.getPath(), "adduser", "ann", "secret", src.getPath()});
		File profile = new File(server, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<BACKUP_SET ", "<BACKUP_SET TEMP_DIR=\"" + dir + "/temp\" WORKING_DIR=\"" + dir + "/temp\" "));
		BackupServer backupServer = BackupServer.start(server);
		ServerRequest.resetHttp();
		try
		{
			new File(dir, "app").mkdirs();
			ConfigurationFile sys = new ConfigurationFile(new File(dir, "home/config/config.sys"));
			sys.setId("ann");
			sys.setPassword("secret");
			sys.setHost("127.0.0.1:" + backupServer.getPort());
			sys.setProtocol("http");
			sys.save();
			BackupSetUtils.fetchProfileWithRetry(new BackupContext(dir + "/app", dir + "/home"));
			// RunBackupSet gets the app folder, the set name BackupSet-1, an empty third argument
			// and the user home; user.home also points under dir.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + new File(dir, "user"), "-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true",
				"-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true", "RunBackupSet", dir + "/app", "BackupSet-1", "", dir + "/home")
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
			// Closing the stream after y and a newline gives the child end of input for any later
			// read.
			try (OutputStream in = p.getOutputStream())
			{
				in.write("y\n".getBytes());
			}
			p.waitFor(90, TimeUnit.SECONDS);

			// the restore wizard's file page lists the set's top folder from the server in its tree
			BackupContext context = new BackupContext(dir + "/app", dir + "/home");
			BackupSetUtils.fetchProfileWithRetry(context);
			JFileRestorer page = new JFileRestorer();
			// The first folder listed under users/ann/files is taken as the set's id.
			page.setBackupSet(context.getBackupSetManager().getBackupSet(new File(server, "users/ann/files").list()[0]));
			TreeNode root = (TreeNode) findTree(page).getModel().getRoot();
			// The root must have one child named after src's top folder. For src /tmp/j/src, split
			// gives an empty string, tmp and so on, so the name is /tmp. Any other child count is
			// compared as a number and fails.
			assertEquals("/" + src.getPath().split("/")[1], root.getChildCount() == 1 ? root.getChildAt(0).toString() : root.getChildCount());
			// and its file table draws that folder's row with the date the listing gives it
			String date = ((JLabel) new JFileRestorer.FileRestorerTableCellRenderer().getTableCellRendererComponent(null, root.getChildAt(0), false, false, 0, 2)).getText();
			// parse throws if the text is not a medium date and time in the default locale.
			assertNotNull(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parse(date), date);

			JobContext jobContext = new JobContext(dir + "/app", dir + "/home");
			RestoreSet files = new RestoreSet(jobContext.getBackupContext(),
				new BackupSetEntry2("BackupSet-1", "", new File(server, "users/ann/files").list()[0], "FILE", ""));
			files.setBackupJob("Current");
			FileEntry selected = new FileEntry();
			selected.setFullPath(src.getPath());
			selected.setType("T");
			ArrayList included = new ArrayList();
			included.add(selected);
			files.setIncludedFiles(included);
			File out = new File(dir, "restored");
			// Files land under this folder followed by their full original path, as the comparison
			// below shows.
			files.setRestoreLocation(out.getPath());
			StringBuilder log = new StringBuilder();
			RestoreEvent events = new RestoreEvent();
			// Error and info messages are logged one per line; the log serves both as the failure
			// message and as the source of the last message.
			events.addListener(new RestoreListenerAdapter()
			{
				public void onError(ProgressEvent pe)
				{
					log.append(pe).append('\n');
				}

				public void onInfo(ProgressEvent pe)
				{
					log.append(pe).append('\n');
				}
			});
			new RestoreFilesTask(jobContext, files, "", new TempDirOption(), new RestoreOptions(), events).run();
			assertArrayEquals(data, Files.readAllBytes(new File(out, src.getPath() + "/sub/b.bin").toPath()), log.toString());
			// After trim, the pattern removes everything up to the last newline, so only the last
			// message must equal the success text.
			assertEquals(BackupContext.getResources().getMessage("RESTORE_STOP_SUCCESS"), log.toString().trim().replaceAll("(?s).*\n", ""));

			// a restore the user cancels after its first folder does not report itself completed
			boolean[] completed = {false};
			RestoreEvent cancelling = new RestoreEvent();
			cancelling.addListener(new RestoreListenerAdapter()
			{
				public void onLog(ProgressEvent pe)
				{
					// The first log message starting with / cancels through the same event object
					// that the task reports to.
					if (pe.getMessage().startsWith("/"))
						cancelling.cancelled("");
				}

				public void onComplete(ProgressEvent pe)
				{
					// An array lets the anonymous listener set a flag that the test can read
					// afterwards.
					completed[0] = true;
				}
			});
			files.setRestoreLocation(new File(dir, "cancelled").getPath());
			new RestoreFilesTask(jobContext, files, "", new TempDirOption(), new RestoreOptions(), cancelling).run();
			assertFalse(completed[0], "completed after the cancel");
		}
		finally
		{
			backupServer.stop();
		}
	}

	/**
	 * Searches child components depth first, in order, and returns the first JTree it meets, or
	 * null if there is none.
	 */
	static JTree findTree(Container container)
	{
		for (Component child : container.getComponents())
		{
			JTree tree = child instanceof JTree ? (JTree) child : child instanceof Container ? findTree((Container) child) : null;
			if (tree != null)
			{
				return tree;
			}
		}
		return null;
	}
}
