package com.ixdaria.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ixdaria.http.Cookie;
import com.ixdaria.http.HttpClient;
import com.ixdaria.http.RequestBodyWriter;

/**
 * Posts requests to a server over HTTP, directly. The proxy variants differ only in the HTTP
 * client they post through.
 */
public class HttpConnector {

	protected final HttpClient client;

	/**
	 * Constructor
	 * @param timeout - socket read timeout in milliseconds
	 */
	public HttpConnector(String proxyHost, String proxyPort, int timeout) {
		this(new HttpClient(proxyHost, proxyPort, timeout));
	}

	protected HttpConnector(HttpClient client) {
		this.client = client;
	}

	/**
	 * Post the request's fields to the path and return the response body.
	 * @param hostEntry - a host entry of an earlier response, sent back as its cookie; may be null
	 */
	public InputStream openStream(String host, String port, String path, final RequestHeaders request, String hostEntry) throws IOException {
		RequestBodyWriter body = new RequestBodyWriter() {
			public int getLength() {
				return request.getHeaderSize();
			}

			public void write(OutputStream os) throws IOException {
				request.writeTo(os);
			}
		};
		return client.doPost(host, port, path, body, hostEntry);
	}

	/**
	 * Host entries of the last response: its cookies.
	 */
	public List getHostEntries() {
		List entries = new ArrayList();
		Iterator iter = client.getCookies().iterator();
		while (iter.hasNext()) {
			entries.add(new HostEntry(((Cookie) iter.next()).map.trim()));
		}
		return entries;
	}
}
