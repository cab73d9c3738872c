package com.ixdaria.encryptedio;

import com.ixdaria.net.HttpConnector;
import com.ixdaria.net.RequestHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Posts server requests over HTTP, directly. The proxy and HTTPS variants differ only in the
 * connector they post through.
 */
public class PlainHttpClient
{
	private final HttpConnector connector;

	public PlainHttpClient(String proxyHost, String proxyPort, int timeout)
	{
		this(new HttpConnector(proxyHost, proxyPort, timeout));
	}

	protected PlainHttpClient(HttpConnector connector)
	{
		this.connector = connector;
	}

	/**
	 * Posts the request's fields to the path and returns the response body.
	 * @param hostEntry a host entry of an earlier response, sent back as its cookie; may be null
	 */
	public InputStream open(String host, String port, String path, final BackupSetUtils request, String hostEntry) throws IOException
	{
		RequestHeaders body = new RequestHeaders()
		{
			public int getHeaderSize()
			{
				return request.size();
			}

			public void writeTo(OutputStream out) throws IOException
			{
				request.write(out);
			}
		};
		return connector.openStream(host, port, path, body, hostEntry);
	}

	/**
	 * Host entries of the last response.
	 */
	public List getEndpoints()
	{
		return connector.getHostEntries();
	}

	/**
	 * Posts the params as form fields; the session values (e.g. JSESSIONID), when given, go as the
	 * request's cookie.
	 */
	public InputStream postWithParams(String host, String port, String path, HashMap params, String sessionValues) throws IOException
	{
		RequestHeaders request = new RequestHeaders();
		for (Iterator iter = params.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			// Callers put numbers too (a listing's START_PT and LIST_AMT); they go as their text.
			Object value = entry.getValue();
			request.addHeader((String) entry.getKey(), value == null ? null : value.toString());
		}
		return connector.openStream(host, port, path, request, sessionValues);
	}
}
