package com.ixdaria.obc;

import com.ixdaria.encryptedio.ServerEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A request of the client to its backup server (config.sys of the context names the server). Its
 * named fields (FieldEntry) go, between the header and the footer, as the body of a POST to
 * getRequestPath(); sendRequest posts form fields to a path of its own instead.
 */
public class AdTask
{
	protected BackupContext context;

	/** The context of the user the request is sent for; the same as context. */
	protected BackupContext user;
	protected BackupContext userConfig;

	protected byte[] header = new byte[0];
	protected byte[] footer = new byte[0];
	protected List fields = new LinkedList();

	/** Whether the request goes to the versioned path of its page. */
	protected boolean useVersionedPath = false;

	private final String loginName;
	private final String password;

	/** The server the request goes to when not the one of config.sys. */
	private String host;
	private String port;

	public AdTask(BackupContext context)
	{
		this(null, null, context);
	}

	public AdTask(String loginName, String password, BackupContext context)
	{
		this.loginName = loginName;
		this.password = password;
		this.context = context;
		this.user = context;
		this.userConfig = context;
	}

	public AdTask(String loginName, String password, BackupContext context, boolean useVersionedPath)
	{
		this(loginName, password, context);
		this.useVersionedPath = useVersionedPath;
	}

	/**
	 * A request to the server at host and port rather than the one of config.sys.
	 */
	public AdTask(String loginName, String password, String host, String port, BackupContext context)
	{
		this(loginName, password, context);
		this.host = host;
		this.port = port;
	}

	public AdTask(String loginName, String password, String host, String port, String backupSetId, String option,
		BackupContext context)
	{
		this(loginName, password, host, port, context);
		putString("BACKUP_SET", backupSetId);
		putString("OPTION", option);
	}

	private ParamEntry find(String name)
	{
		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			ParamEntry entry = (ParamEntry) iter.next();
			if (entry.getName().equals(name))
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Sets the field, or adds it when there is none; a null value sets nothing.
	 */
	public void putBytes(String name, byte[] value)
	{
		if (value == null)
		{
			return;
		}
		ParamEntry entry = find(name);
		if (entry != null)
		{
			entry.setValue(value);
		}
		else
		{
			fields.add(new ParamEntry(name, value));
		}
	}

	public void putString(String name, String value)
	{
		putBytes(name, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public void putLong(String name, long value)
	{
		putString(name, Long.toString(value));
	}

	public void putParam(String name, String value) { putString(name, value); }
	public void setParameter(String name, String value) { putString(name, value); }
	public void addParameter(String name, String value) { putString(name, value); }
	public void addData(String name, byte[] value) { putBytes(name, value); }

	/**
	 * @return the field as text, null when it is not set
	 */
	public String getString(String name)
	{
		ParamEntry entry = find(name);
		return entry == null ? null : entry.getString();
	}

	/**
	 * The address of this machine as the server is told it; "" when it can't be had.
	 */
	public String getLocalIp()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public String getClientIp() { return getLocalIp(); }
	public String getIpAddress() { return getLocalIp(); }

	/** The bytes writeTo writes. */
	public int getSize()
	{
		int len = header.length + footer.length;
		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			len += ((ParamEntry) iter.next()).getLength();
		}
		return len;
	}

	/**
	 * @return the bytes written
	 */
	public int writeTo(OutputStream out) throws IOException
	{
		out.write(header);
		int len = header.length;
		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			len += ((ParamEntry) iter.next()).write(out);
		}
		out.write(footer);
		return len + footer.length;
	}

	/** Lets the fields go once the request has been sent. */
	public void finishBlock()
	{
		fields.clear();
	}

	/**
	 * The server path and query the request is posted to; null for a request that sends only
	 * through sendRequest.
	 */
	public String getRequestPath()
	{
		return null;
	}

	/**
	 * Posts the fields to getRequestPath().
	 * @return the reply, for the caller to close
	 */
	public InputStream openStream() throws IOException
	{
		String path = getRequestPath();
		if (path == null)
		{
			throw new IOException("[AdTask.openStream] No request path");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream(getSize());
		writeTo(body);
		return post(path, "application/octet-stream", body.toByteArray(), null);
	}

	public InputStream getResponseStream() throws IOException { return openStream(); }
	public InputStream openReplyStream() throws IOException { return openStream(); }
	public InputStream openResponseStream() throws IOException { return openStream(); }
	public InputStream getInputStream() throws IOException { return openStream(); }

	/**
	 * Posts the parameters, form-encoded, to the path.
	 * @return the reply, for the caller to close
	 */
	public InputStream sendRequest(String path, HashMap params) throws IOException
	{
		return sendRequestWithCookies(path, params, null);
	}

	/**
	 * As sendRequest, sending the cookies (name to value) and keeping the ones the reply sets.
	 */
	public InputStream sendRequestWithCookies(String path, HashMap params, Hashtable cookies) throws IOException
	{
		StringBuffer form = new StringBuffer();
		Iterator iter = params.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry e = (Map.Entry) iter.next();
			if (e.getValue() == null)
			{
				continue;
			}
			if (form.length() > 0)
			{
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey().toString(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
		}
		return post(path, "application/x-www-form-urlencoded; charset=UTF-8",
			form.toString().getBytes(StandardCharsets.UTF_8), cookies);
	}

	private InputStream post(String path, String contentType, byte[] body, Hashtable cookies) throws IOException
	{
		URL url;
		if (host != null)
		{
			url = new URL("http://" + host + ":" + port + path);
		}
		else
		{
			ServerEndpoint server = context == null ? null : context.getPrimaryEndpoint();
			if (server == null)
			{
				throw new IOException("[AdTask.post] No backup server is set");
			}
			url = new URL(server.getProtocol() + "://" + server.getHost() + ":" + server.getPort() + path);
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		if (loginName != null)
		{
			conn.setRequestProperty("LOGIN_NAME", loginName);
			conn.setRequestProperty("PASSWORD", password);
		}
		if (cookies != null && !cookies.isEmpty())
		{
			StringBuffer cookie = new StringBuffer();
			Iterator iter = cookies.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry e = (Map.Entry) iter.next();
				cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
			}
			conn.setRequestProperty("Cookie", cookie.toString());
		}
		OutputStream out = conn.getOutputStream();
		try
		{
			out.write(body);
		}
		finally
		{
			out.close();
		}
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
		{
			InputStream err = conn.getErrorStream();
			if (err != null)
			{
				err.close();
			}
			conn.disconnect();
			throw new IOException("[AdTask.post] " + path + ": HTTP " + code);
		}
		if (cookies != null)
		{
			List setCookies = (List) conn.getHeaderFields().get("Set-Cookie");
			for (int i = 0; setCookies != null && i < setCookies.size(); i++)
			{
				String c = ((String) setCookies.get(i)).split(";", 2)[0];
				int eq = c.indexOf('=');
				if (eq > 0)
				{
					cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
			}
		}
		return conn.getInputStream();
	}
}
