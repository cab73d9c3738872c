package com.ixdaria.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import backupserver.BackupServer;
import com.ixdaria.channel.TargetNotFoundException;

/**
 * The agent's commands against the backup server stand-in, started in-process on a temp data
 * folder that offers version 5.5.6.0; each command runs on an APP_HOME at version 5.5.5.0. The
 * agent started by the first test is shut down by the second.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoUpdateAgentServerTest
{
	@TempDir
	static File tmp;

	static BackupServer server;
	static String config;
	static Thread agent;

	@BeforeAll
	static void startServer() throws IOException
	{
		File data = new File(tmp, "server");
		data.mkdirs();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\n");
		File update = new File(tmp, "update/bin");
		update.mkdirs();
		new File(update, "new.txt").createNewFile();
		// Registers the update before the server starts; the parent of bin is passed, so the
		// update's tree has bin/new.txt at its top.
		BackupServer.main(new String[] {data.getPath(), "addupdate", "5.5.6.0", update.getParent()});
		server = BackupServer.start(data);
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	/** Writes aua/config.xml pointing at the stand-in and version.txt; returns the config's path. */
	static String appHome(File home) throws IOException
	{
		new File(home, "aua").mkdirs();
		File file = new File(home, "aua/config.xml");
		Files.writeString(file.toPath(), "<config><dataDir>data</dataDir>"
			+ "<server host=\"127.0.0.1\" port=\"" + server.getPort() + "\"/></config>");
		Files.writeString(new File(home, "version.txt").toPath(), "5.5.5.0\n");
		return file.getPath();
	}

	/** A client on the agent's channel, as the desktop program is. */
	static class Client extends ServiceAdapter
	{
		Client(String id)
		{
			// The channel folder is the home's data/ipc/xmlchannel, found two levels above
			// aua/config.xml; "data" matches the dataDir that appHome writes.
			super(id, new File(new File(config).getParentFile().getParentFile(), "data/ipc/xmlchannel"));
			start();
		}

		String poll(String command) throws TargetNotFoundException
		{
			// The target id carries the same version that appHome writes to version.txt.
			return pollText("aua5.5.5.0", command);
		}

		boolean act(String command) throws TargetNotFoundException
		{
			return doFlag("aua5.5.5.0", command);
		}
	}

	@Test
	@Order(1)
	void updateFindsAndFetchesTheNewVersion() throws Exception
	{
		config = appHome(new File(tmp, "agent"));
		AutoUpdateAgentServer aua = new AutoUpdateAgentServer(config);
		agent = new Thread(aua::run);
		// run blocks, so the agent gets a thread of its own; the thread is kept so the second test
		// can wait for it to end.
		agent.start();
		Client client = new Client("obc");
		try
		{
			assertEquals("5.5.5.0", client.poll("CurrentVersion"));
			assertEquals("true", client.poll("UpdateAvailable"));
			assertTrue(client.act("ManualDownload"));
			assertEquals("true", client.poll("DownloadResult"));
		}
		finally
		{
			client.shutdown();
		}
	}

	@Test
	@Order(2)
	void shutdownFromASecondClientEndsTheAgent() throws Exception
	{
		Client client = new Client("obc");
		try
		{
			// only the shutdown command's own client may ask
			assertFalse(client.requestShutdown("aua5.5.5.0"));
		}
		finally
		{
			client.shutdown();
		}
		// The refused request must leave the agent running before the real shutdown is sent.
		assertTrue(agent.isAlive());
		assertTrue(new AutoUpdateAgentServer().sendShutdown(config));
		// join waits at most 5 seconds, so a hung agent fails the next assertion instead of
		// blocking the run.
		agent.join(5000);
		assertFalse(agent.isAlive());
		// The agent's running marker in the channel folder must be gone once it has ended.
		assertFalse(new File(new File(config).getParentFile().getParentFile(), "data/ipc/xmlchannel/running").exists());
	}

	@Test
	void upgradeInstallsTheVersion(@TempDir File home) throws Exception
	{
		new AutoUpdateAgentServer(appHome(home)).upgrade("5.5.6.0");
		assertEquals("5.5.6.0\n", Files.readString(new File(home, "version.txt").toPath()));
		assertTrue(new File(home, "bin/new.txt").isFile());
	}

	@Test
	void downgradeToAVersionTheServerLacksFails(@TempDir File home) throws Exception
	{
		AutoUpdateAgentServer aua = new AutoUpdateAgentServer(appHome(home));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		// The appender captures the agent's log as level and message, so the error can be checked
		// as text.
		Logger.getLogger("AutoUpdateAgent").addAppender(appender);
		try
		{
			aua.downgrade("5.0.0.0");
		}
		finally
		{
			// Removing the appender in finally keeps later tests from writing into this buffer.
			Logger.getLogger("AutoUpdateAgent").removeAppender(appender);
		}
		assertTrue(log.toString().contains("ERROR Failed to download version 5.0.0.0: "), log.toString());
		// A failed download leaves the installed version as it was.
		assertEquals("5.5.5.0\n", Files.readString(new File(home, "version.txt").toPath()));
	}
}
