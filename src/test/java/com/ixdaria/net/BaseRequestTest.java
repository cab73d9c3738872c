/*
 * Each test gets a fresh JDK HttpServer on 127.0.0.1. Its handler records the path, raw query,
 * Cookie header and form fields of the last request, sets a node cookie and replies with one CSV
 * line. BaseRequest.resetConnector is called before and after each test and around each proxy
 * probe, so every case starts from the same shared state. The proxy probes use one bare
 * ServerSocket as every configured proxy and read the first byte or line the connector sends,
 * which shows the kind of proxy it chose.
 */
package com.ixdaria.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests built on BaseRequest, sent through the real connectors to servers on 127.0.0.1.
 */
class BaseRequestTest {

	private HttpServer server;
	private String port;

	/** what the server got last: path, query, cookie and the posted fields */
	private String path, query, cookie;
	private Map<String, String> fields;

	@BeforeEach
	void start() throws IOException {
		BaseRequest.resetConnector();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		port = Integer.toString(server.getAddress().getPort());
	}

	@AfterEach
	void stop() {
		server.stop(0);
		BaseRequest.resetConnector();
	}

	private void answer(HttpExchange ex) throws IOException {
		path = ex.getRequestURI().getPath();
		query = ex.getRequestURI().getRawQuery();
		cookie = ex.getRequestHeaders().getFirst("Cookie");
		fields = new HashMap<>();
		// Each &-separated pair must contain "=", or nv[1] is out of range; values are
		// URL-decoded, so "ann+lee" is stored as "ann lee".
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nv = pair.split("=", -1);
			fields.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().add("Set-Cookie", "node=n1; path=/");
		ex.sendResponseHeaders(200, 0);
		// A fixed CSV line that the locate test expects back unchanged.
		ex.getResponseBody().write("https,backup.example,443\n".getBytes(StandardCharsets.UTF_8));
		// Closing the exchange ends the chunked body started with length 0.
		ex.close();
	}

	/**
	 * Takes alternating keys and values; an odd count would fail on the missing value.
	 */
	private static ConnectionConfig config(String... keyValues) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		return new ConnectionConfig(m);
	}

	private static String read(InputStream in) throws IOException {
		// try on an existing variable closes the stream once it has been read.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void locateRequestPostsItsFieldsAndReturnsTheReply() throws IOException {
		ObsrLocateRequest req = new ObsrLocateRequest(config("PROTOCOL", "http", "HOST", "127.0.0.1:" + port), "ann lee", "OBM");

		assertEquals("https,backup.example,443\n", read(req.openStream()));
		assertEquals("/rdr/obc/locateObsr.obc", path);
		// The query holds the login twice, URL-encoded with + for the space, plus the client type.
		assertEquals("u=ann+lee&LoginName=ann+lee&BACKUP_CLIENT_TYPE=OBM", query);
		// A locate request posts an empty password, sequence 0 and an empty sub-admin host.
		assertEquals(Map.of("LOGIN_NAME", "ann lee", "PASSWORD", "", "SEQ", "0", "SUB_ADMIN_HOSTNAME", ""), fields);

		// Through the settings' master address: the sub-admin host is sent when it differs, and
		// the host entry (cookie) of the first response goes with every later request.
		ConnectionSettings settings = new ConnectionSettings(new ServerAddress("http", "127.0.0.1", port), new ServerAddress("http", "sub.example", "80"), null);
		// The anonymous subclass supplies only a path; the settings' master address is the test
		// server and the sub-admin host is sub.example.
		BaseRequest next = new BaseRequest("bob", "pw", 7, settings) {
			public String getPath() {
				return "/obs/next";
			}
		};
		read(next.openStream());
		assertEquals("/obs/next", path);
		assertEquals(Map.of("LOGIN_NAME", "bob", "PASSWORD", "pw", "SEQ", "7", "SUB_ADMIN_HOSTNAME", "sub.example"), fields);
		// The cookie here is the node cookie set by the first response, so the connector kept it
		// across requests.
		assertEquals("node=n1", cookie);
	}

	@Test
	void serverAddressFromConfigHost() {
		// HTTPS is lowercased and a host without a port gets 443; with no PROTOCOL key the
		// protocol is http and the port comes from host:port.
		ServerAddress a = ConnectionSettings.getServerAddress(config("PROTOCOL", "HTTPS", "HOST", "rdr.example"));
		assertEquals("https rdr.example 443", a.getProtocol() + " " + a.getHost() + " " + a.getPort());
		a = ConnectionSettings.getServerAddress(config("HOST", "rdr.example:8080"));
		assertEquals("http rdr.example 8080", a.getProtocol() + " " + a.getHost() + " " + a.getPort());
	}

	/**
	 * SOCKS with credentials goes before anonymous SOCKS, which goes before an HTTP(S) proxy.
	 * Every proxy is a socket on 127.0.0.1 that reads what the connector sends first.
	 */
	@Test
	void connectorChoiceFromConfig() throws Exception {
		// A SOCKS 5 host wins even when SOCKS 4 and HTTP proxies are also set, and SOCKS 4 wins
		// over an HTTP proxy.
		assertEquals("5", firstAtProxy("http", "SOCK5_HOST", "SOCK4_HOST", "http.proxyHost"));
		assertEquals("4", firstAtProxy("http", "SOCK4_HOST", "http.proxyHost"));
		// With only HTTP(S) proxies over http, the proxy gets the whole request with an absolute
		// URI; the single-word login needs no encoding.
		assertEquals("POST http://127.0.0.1:1/rdr/obc/locateObsr.obc?u=ann&LoginName=ann&BACKUP_CLIENT_TYPE=OBM HTTP/1.1", firstAtProxy("http", "http.proxyHost", "https.proxyHost"));
		// Over https a SOCK4_HOST entry still yields a first byte of 5.
		assertEquals("5", firstAtProxy("https", "SOCK4_HOST", "https.proxyHost"));
		// Over https with only HTTP(S) proxies, the connector opens a CONNECT tunnel to the target
		// host and port.
		assertEquals("CONNECT 127.0.0.1:1 HTTP/1.1", firstAtProxy("https", "https.proxyHost", "http.proxyHost"));
	}

	/**
	 * Sends a locate request for a server on 127.0.0.1:1 with the given proxies all set to one
	 * listening socket, and returns the first byte (SOCKS version) or line the socket gets.
	 */
	private static String firstAtProxy(String protocol, String... proxyHostKeys) throws Exception {
		BaseRequest.resetConnector();
		ExecutorService exec = Executors.newSingleThreadExecutor();
		// A backlog of 1 and a 10-second accept timeout make the probe fail instead of hanging
		// when the connector never connects.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			proxy.setSoTimeout(10000);
			Map<String, String> m = new HashMap<>(Map.of("PROTOCOL", protocol, "HOST", "127.0.0.1:1"));
			for (String key : proxyHostKeys) {
				m.put(key, "127.0.0.1");
				// The port key comes from the host key, so SOCK5_HOST becomes SOCK5_PORT and
				// http.proxyHost becomes http.proxyPort; every proxy points at this one socket.
				m.put(key.replace("HOST", "PORT").replace("Host", "Port"), Integer.toString(proxy.getLocalPort()));
			}
			ObsrLocateRequest req = new ObsrLocateRequest(new ConnectionConfig(m), "ann", "OBM");
			// openStream runs on another thread because it blocks on the proxy, which this thread
			// has to accept and read.
			Future<InputStream> sent = exec.submit(req::openStream);

			String first;
			try (Socket s = proxy.accept()) {
				InputStream in = s.getInputStream();
				int b = in.read();
				StringBuilder line = new StringBuilder();
				// A first byte below a space is a SOCKS version, kept as its number such as "5";
				// otherwise the first text line is read up to the carriage return.
				if (b < ' ') {
					line.append(b);
				} else {
					for (; b != '\r'; b = in.read()) {
						line.append((char) b);
					}
				}
				first = line.toString();
			}
			// The proxy hung up, so the request fails.
			ExecutionException e = assertThrows(ExecutionException.class, sent::get);
			// The cause must be an IOException, so the connector reported the dropped proxy and
			// not some other failure.
			assertTrue(e.getCause() instanceof IOException, e.getCause().toString());
			return first;
		} finally {
			// shutdownNow interrupts the sender if it is still blocked.
			exec.shutdownNow();
			BaseRequest.resetConnector();
		}
	}
}
