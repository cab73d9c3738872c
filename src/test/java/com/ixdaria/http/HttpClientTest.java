package com.ixdaria.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HttpClient against a small HTTP server on 127.0.0.1, directly and through the proxies that
 * .ci/proxies.sh starts: tinyproxy on 8888 and danted (SOCKS 4 and 5) on 1080, both connecting out
 * from 127.0.0.2. The proxy tests are skipped when nothing listens on their port.
 */
class HttpClientTest {
	
	/**
	 * Either port can be moved with the system properties http.test.proxy.port and
	 * http.test.socks.port; the defaults are the ports the proxy script uses.
	 */
	private static final int PROXY_PORT = Integer.getInteger("http.test.proxy.port", 8888);
	private static final int SOCKS_PORT = Integer.getInteger("http.test.socks.port", 1080);
	
	/**
	 * Set once in startServer and stopped in stopServer; the port is kept as text because doPost
	 * and the proxy clients take ports as strings.
	 */
	private static HttpServer server;
	private static String port;
	
	/** "remote address:port request-target", one per request that reached the server */
	private static final List<String> requests = new ArrayList<>();
	
	@BeforeAll
	static void startServer() throws IOException {
		
		// Port 0 lets the system pick a free port, which is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", HttpClientTest::echo);
		server.createContext("/missing", ex -> {
			// A length of -1 means the 404 goes out with no body at all.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		port = Integer.toString(server.getAddress().getPort());
	}
	
	@AfterAll
	static void stopServer() {
		
		server.stop(0);
	}
	
	/** Answers "got " and the request body, chunked, and sets a cookie. */
	private static void echo(HttpExchange ex) throws IOException {
		
		byte[] body = ex.getRequestBody().readAllBytes();
		// Handlers run on server threads while tests read the list, so every access locks it.
		synchronized (requests) {
			requests.add(ex.getRemoteAddress().getAddress().getHostAddress() + ":" + ex.getRemoteAddress().getPort() + " " + ex.getRequestURI());
		}
		ex.getResponseHeaders().add("Set-Cookie", "SID=42; path=/");
		// A length of 0 makes the server send the body chunked, which the client has to decode to
		// read "got ...".
		ex.sendResponseHeaders(200, 0);
		try (OutputStream os = ex.getResponseBody()) {
			os.write("got ".getBytes(StandardCharsets.UTF_8));
			os.write(body);
		}
	}
	
	private static String post(HttpClient client, String text) throws IOException {
		
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// The writer reports the exact byte count of the text and then writes those same bytes.
		RequestBodyWriter writer = new RequestBodyWriter() {
			public int getLength() {
				return data.length;
			}
			
			public void write(OutputStream os) throws IOException {
				os.write(data);
			}
		};
		// The request carries the cookie SID=41 and the echo reply sets SID=42, after which the
		// client holds one cookie.
		try (InputStream in = client.doPost("127.0.0.1", port, "/echo/upload", writer, "SID=41")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}
	
	private static String lastRequest() {
		
		synchronized (requests) {
			return requests.get(requests.size() - 1);
		}
	}
	
	private static void assumeListening(int port) {
		
		// Only a successful connect matters here; the socket is closed straight away.
		try (Socket s = new Socket("127.0.0.1", port)) {
			// something listens
		}
		catch (IOException e) {
			// A failed assumption marks the test as skipped rather than failed.
			assumeTrue(false, "no proxy on 127.0.0.1:" + port + " (run .ci/proxies.sh)");
		}
	}
	
	@Test
	void postsAndReadsChunkedReplyOnPooledSocket() throws IOException {
		
		HttpClient client = new HttpClient();
		assertEquals("got first", post(client, "first"));
		String first = lastRequest();
		assertEquals("http://127.0.0.1:" + port + "/echo/upload", first.substring(first.indexOf(' ') + 1));
		assertEquals(1, client.getCookies().size());
		
		// the socket went back to the pool once its body was read, so the second post comes from the same port
		assertEquals("got second", post(client, "second"));
		// Comparing whole entries compares the client's source port as well as the path.
		assertEquals(first, lastRequest());
	}
	
	@Test
	void statusOtherThan200Throws() {
		
		HttpClient client = new HttpClient();
		// A null writer and null cookie are passed, so only the 404 status decides the outcome.
		assertThrows(HttpHeaderException.class, () -> client.doPost("127.0.0.1", port, "/missing", (RequestBodyWriter) null, null));
	}
	
	@Test
	void postsThroughHttpProxy() throws IOException {
		
		assumeListening(PROXY_PORT);
		assertEquals("got via proxy", post(new ProxyHttpClient("127.0.0.1", Integer.toString(PROXY_PORT), 30000), "via proxy"));
		assertEquals("127.0.0.2", lastRequest().substring(0, lastRequest().indexOf(':')));
	}
	
	@Test
	void postsThroughSocks4() throws IOException {
		
		assumeListening(SOCKS_PORT);
		assertEquals("got via socks4", post(new Socks4HttpClient("127.0.0.1", Integer.toString(SOCKS_PORT), 30000, null, null), "via socks4"));
		assertEquals("127.0.0.2", lastRequest().substring(0, lastRequest().indexOf(':')));
	}
	
	@Test
	void postsThroughSocks5() throws IOException {
		
		assumeListening(SOCKS_PORT);
		assertEquals("got via socks5", post(new Socks5HttpClient("127.0.0.1", Integer.toString(SOCKS_PORT), "", "", 30000, null, null), "via socks5"));
		assertEquals("127.0.0.2", lastRequest().substring(0, lastRequest().indexOf(':')));
	}
}
