/*
 * Runs an HttpServer from the JDK on a free loopback port and sends log requests to it through a
 * CoreConfig pointing there. The server records each request's path, query and body and answers
 * with the text in reply. A proxy BackupListener on the event collects the data of each doLogError
 * call, so a test can see whether an error reply was reported. Each test must set reply before it
 * sends a request.
 */
package com.ixdaria.obc.core.bset.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.net.BaseRequest;
import com.ixdaria.net.ConnectionSettings;
import com.ixdaria.net.ServerAddress;
import com.ixdaria.obc.BackupListener;
import com.ixdaria.obc.LogEvent;
import com.ixdaria.obc.core.CoreConfig;
import com.sun.net.httpserver.HttpServer;

/**
 * The log server requests of a backup set, sent to a server on 127.0.0.1.
 */
class LogServerRequestTest
{
	private HttpServer server;
	/**
	 * Body of the next answer; each test sets it before sending.
	 */
	private String reply;
	/**
	 * Raw path and raw query of the last request, joined by a question mark.
	 */
	private String uri;
	/**
	 * Body of the last request, decoded as ISO-8859-1 so that every byte maps to exactly one
	 * character.
	 */
	private String body;
	private CoreConfig cfg;
	/**
	 * The data of each doLogError call made through event, in call order.
	 */
	private final List<String> errors = new ArrayList<>();
	private final BackupSetEvent event = new BackupSetEvent();

	@BeforeEach
	void start() throws IOException
	{
		BaseRequest.resetConnector();
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			uri = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
			try (InputStream in = ex.getRequestBody())
			{
				body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			// The answer is sent as UTF-8 with its exact byte length given in the headers.
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(b);
			}
		});
		server.start();
		String port = Integer.toString(server.getAddress().getPort());
		cfg = new CoreConfig(new ConnectionSettings(new ServerAddress("http", "127.0.0.1", port), null, null), "secret");
		// The proxy stands for every BackupListener method, but only doLogError records anything,
		// and each call returns null.
		event.addListener((BackupListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {BackupListener.class},
			(p, m, a) -> {
				if (m.getName().equals("doLogError"))
				{
					errors.add(String.valueOf(((LogEvent) a[0]).getData()));
				}
				return null;
			}));
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
		BaseRequest.resetConnector();
	}

	@Test
	void warningReachesTheServerAndAnErrorReplyIsLogged()
	{
		reply = "<Reply><OK/></Reply>\n";
		new LogWarn("acme", "Set A", "job1", "ann", "1700000000000", cfg).logWarning(event);
		// "Set A" appears form-encoded as Set+A in the query, and the password travels in the
		// body, not in the URI.
		assertEquals("/obs/LogWarn.do?u=ann&vendor=acme&bset=Set+A&id=job1&mtime=1700000000000", uri);
		assertTrue(body.contains("secret"));
		assertEquals(0, errors.size());

		// An ERROR reply makes logWarning report exactly one error through the listener.
		reply = "<Reply><ERROR/></Reply>\n";
		new LogWarn("acme", "Set A", "job1", "ann", "1700000000000", cfg).logWarning(event);
		assertEquals(1, errors.size());
	}

	@Test
	void startOfBackupGoesToTheSetTypePathWithItsSettings() throws IOException
	{
		reply = "<Reply><OK/></Reply>\n";
		BackupSetting setting = new BackupSetting();
		setting.setProperty("COMPRESSION", "GZIP");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new MySQLLogStartBackup("acme", "db", "job2", "ann", setting, 1, cfg).send())))
		{
			assertEquals("<Reply><OK/></Reply>", in.readLine());
		}
		// MySQLLogStartBackup posts under /obs/mysql/ with os=1 taken from its constructor's 1,
		// and the setting's property name and value travel in the body.
		assertEquals("/obs/mysql/LogStartBackup.do?u=ann&vendor=acme&bset=db&id=job2&os=1", uri);
		assertTrue(body.contains("COMPRESSION") && body.contains("GZIP"));
	}
}
