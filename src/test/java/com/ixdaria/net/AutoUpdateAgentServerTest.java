package com.ixdaria.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.ixdaria.channel.TargetNotFoundException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One agent on a temp APP_HOME (aua/config.xml, version.txt 5.5.5.0) runs through the tests in
 * order, with a small HTTP server on 127.0.0.1 offering version 5.5.6.0; the last ones shut it
 * down and upgrade the home.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoUpdateAgentServerTest
{
	@TempDir
	static File home;

	static HttpServer server;
	static final List<String> requests = new ArrayList<>();
	static String config;
	static File ipcDir;
	static File stale;
	static Thread agent;

	@BeforeAll
	static void startAgent() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/aua/", AutoUpdateAgentServerTest::serve);
		server.start();

		new File(home, "aua").mkdirs();
		config = new File(home, "aua/config.xml").getPath();
		Files.writeString(new File(config).toPath(), "<config><dataDir>data</dataDir>"
			+ "<server host=\"127.0.0.1\" port=\"" + server.getAddress().getPort() + "\"/></config>");
		Files.writeString(new File(home, "version.txt").toPath(), "5.5.5.0\n");
		ipcDir = new File(home, "data/ipc/xmlchannel");
		ipcDir.mkdirs();
		stale = new File(ipcDir, "req-gone.ServiceAdapter.xml");
		stale.createNewFile();

		AutoUpdateAgentServer aua = new AutoUpdateAgentServer(config);
		agent = new Thread(aua::run);
		agent.start();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	/** checkUpdate: 5.5.6.0 is out; getUpdate: a zip with version.txt and bin/new.txt. */
	static void serve(HttpExchange ex) throws IOException
	{
		synchronized (requests)
		{
			requests.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
		}
		byte[] body = "version=5.5.6.0\ncritical=false\n".getBytes(StandardCharsets.UTF_8);
		if (ex.getRequestURI().getPath().endsWith("/getUpdate"))
		{
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip))
			{
				out.putNextEntry(new ZipEntry("version.txt"));
				out.write("5.5.6.0\n".getBytes(StandardCharsets.UTF_8));
				out.putNextEntry(new ZipEntry("bin/new.txt"));
			}
			body = zip.toByteArray();
		}
		// chunked: HttpClient reads only "Content-Length", this server writes "Content-length"
		ex.sendResponseHeaders(200, 0);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	/** A client on the agent's channel, as the desktop program is. */
	static class Client extends ServiceAdapter
	{
		Client(String id)
		{
			super(id, ipcDir);
			start();
		}

		String poll(String command) throws TargetNotFoundException
		{
			return pollText("aua5.5.5.0", command);
		}

		boolean act(String command) throws TargetNotFoundException
		{
			return doFlag("aua5.5.5.0", command);
		}
	}

	@Test
	@Order(1)
	void agentAnswersPollsAndFetchesTheUpdate() throws Exception
	{
		Client client = new Client("obc");
		try
		{
			assertEquals("5.5.5.0", client.poll("CurrentVersion"));
			assertEquals("true", client.poll("UpdateAvailable"));
			assertTrue(client.act("ManualDownload"));
			assertEquals("true", client.poll("DownloadResult"));
			assertEquals(List.of("/aua/checkUpdate?version=5.5.5.0", "/aua/getUpdate?version=5.5.6.0"), requests);
		}
		finally
		{
			client.shutdown();
		}
	}

	@Test
	@Order(2)
	void shutdownIsRefusedToOtherClients()
	{
		Client client = new Client("obc");
		try
		{
			assertFalse(client.requestShutdown("aua5.5.5.0"));
			assertTrue(agent.isAlive());
		}
		finally
		{
			client.shutdown();
		}
	}

	@Test
	@Order(3)
	void runningFileGuardsTheInstance() throws Exception
	{
		File running = new File(ipcDir, "running");
		// claimed at start, when the stale channel files went
		assertFalse(stale.exists());
		assertTrue(running.delete());
		// the agent's loop puts it back within 3 s
		for (int i = 0; i < 35 && !running.exists(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(running.exists());
	}

	@Test
	@Order(4)
	void sendShutdownEndsTheAgent() throws Exception
	{
		assertTrue(new AutoUpdateAgentServer().sendShutdown(config));
		agent.join(5000);
		assertFalse(agent.isAlive());
		assertFalse(new File(ipcDir, "running").exists());
	}

	@Test
	@Order(5)
	void upgradeInstallsTheFetchedVersion() throws Exception
	{
		new AutoUpdateAgentServer(config).upgrade("5.5.6.0");
		assertEquals("5.5.6.0\n", Files.readString(new File(home, "version.txt").toPath()));
		assertTrue(new File(home, "bin/new.txt").isFile());
	}
}
