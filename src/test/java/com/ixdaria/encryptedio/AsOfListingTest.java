package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.backup.ConfigurationFile;
import com.ixdaria.obc.core.BackupContext;

import backupserver.BackupServer;

/**
 * A seed-loaded local copy listed as of its first job after a second seed load added a file: the
 * files and the folder that job backed up, without the later file.
 */
class AsOfListingTest
{
	@TempDir
	File dir;

	/** Runs the SeedLoad tool into dir/seed as its own program; returns the copy's folder. */
	private File seedLoad() throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			// the code's own switches to its pure Java file access (the native *nix libraries are not here)
			"-Dcom.ixdaria.afc.util.nix.DefaultUtil.force=true", "-Dcom.ixdaria.ani.fsutil.FolderIterator.javaOnly=true",
			"SeedLoad", dir + "/app", "BackupSet-1", dir + "/seed", "FILE", dir + "/home")
			.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		p.getOutputStream().close();
		assertTrue(p.waitFor(90, TimeUnit.SECONDS));
		return new File(dir, "seed/files").listFiles()[0];
	}

	/** The paths and backup jobs a listing of the copy gives. */
	private static String rows(BackupFileResult listed)
	{
		List rows = new ArrayList();
		for (Iterator i = listed.getEntries().iterator(); i.hasNext();)
		{
			FileEntry e = (FileEntry) i.next();
			rows.add(new File(e.getFullPath()).getName() + " " + e.getBackupJob());
		}
		return rows.toString();
	}

	@Test
	@Timeout(240)
	void aCopyListedAsOfItsFirstJobShowsTheSetOfThatJob() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "hello");
		Files.writeString(new File(src, "sub/b.txt").toPath(), "b");
		File data = new File(dir, "data");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", src.getPath()});
		// the account may run on this computer, and the set names its temporary folder
		File profile = new File(data, "users/ann/profile.xml");
		Files.writeString(profile.toPath(), Files.readString(profile.toPath()).replace("ENABLED_NAS_CLIENT=\"N\"", "ENABLED_NAS_CLIENT=\"Y\"")
			.replace("<BACKUP_SET ", "<BACKUP_SET TEMP_DIR=\"" + dir + "/temp\" WORKING_DIR=\"" + dir + "/temp\" "));
		BackupServer server = BackupServer.start(data);
		String first;
		File set;
		try
		{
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
			Method fetch = Class.forName("BackupSetUtils").getDeclaredMethod("fetchProfileWithRetry", BackupContext.class);
			fetch.setAccessible(true);
			fetch.invoke(null, new BackupContext(dir + "/app", dir + "/home"));
			first = seedLoad().list((d, name) -> name.matches("[-0-9]{19}"))[0];
			Files.writeString(new File(src, "sub/c.txt").toPath(), "c");
			set = seedLoad();
		}
		finally
		{
			server.stop();
		}
		BackupFileSystem2 copy = (BackupFileSystem2) BackupContext.fileStoreManager.open(dir + "/seed", set.getName(), "", "r", new EventHandler());
		try
		{
			FileSelectionFilter all = new FileSelectionFilter();
			String out = Files.readString(new File(dir, "out.txt").toPath());
			assertEquals("[a.txt " + first + ", sub " + first + "]", rows(copy.listFilesBefore(first, src.getPath(), all, 0, -1, "", false)), out);
			assertEquals("[b.txt " + first + "]", rows(copy.listFilesBefore(first, src + "/sub", all, 0, -1, "", false)));
			// the listing of the versions up to the job keeps the folder too
			assertEquals("[a.txt " + first + ", sub " + first + "]", rows(copy.listFiles(src.getPath(), all, 0, -1, "", false, first, "")));
		}
		finally
		{
			BackupContext.fileStoreManager.close(copy);
		}
	}
}
