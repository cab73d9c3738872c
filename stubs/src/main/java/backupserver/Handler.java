package backupserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for the backup server's request handling: each request names its service in the last
 * part of its path (".../GetProfile.do" is GetProfile), carries fields in the query string and in
 * its form-encoded POST body, and gets 200 OK with the reply; a service the server lacks gets 404.
 * Replies go chunked, since the client reads no "Content-length" header of this HTTP server.
 */
abstract class Handler implements HttpHandler
{
	protected final Store store;

	/** Serves what this one lacks. */
	private Handler next;

	Handler(Store store)
	{
		this.store = store;
	}

	Handler then(Handler next)
	{
		this.next = next;
		return this;
	}

	/**
	 * @return false when there is no such service
	 */
	abstract boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException;

	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String service = ex.getRequestURI().getPath();
			service = service.substring(service.lastIndexOf('/') + 1);
			if(service.indexOf('.') >= 0)
			{
				service = service.substring(0, service.indexOf('.'));
			}
			Map<String, String> fields = new HashMap<String, String>();
			addFields(fields, ex.getRequestURI().getRawQuery());
			addFields(fields, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Handler h = this;
			while(h != null && !h.serve(service, fields, ex))
			{
				h = h.next;
			}
			if(h == null)
			{
				ex.sendResponseHeaders(404, -1);
			}
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
		finally
		{
			ex.close();
		}
	}

	/**
	 * @return the profile error of the login, null when it may log in
	 */
	String checkLogin(String login, String password) throws IOException
	{
		if(!store.hasUser(login))
		{
			return "USER_NOT_EXIST";
		}
		Element user = (Element) store.getProfile(login).getElementsByTagName("USER").item(0);
		if(!user.getAttribute("PASSWORD").equals(password))
		{
			return "PASSWORD_INCORRECT";
		}
		if("Y".equals(user.getAttribute("DISABLED")))
		{
			return "USER_SUSPENDED";
		}
		return null;
	}

	private static void addFields(Map<String, String> fields, String form)
	{
		if(form == null || form.isEmpty())
		{
			return;
		}
		String[] pairs = form.split("&");
		for(int i = 0; i < pairs.length; i++)
		{
			String[] nv = pairs[i].split("=", 2);
			fields.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static void reply(HttpExchange ex, String text) throws IOException
	{
		send(ex, (text + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The stream a listing reply is compressed through: gzip for the restore requests of the 5.5
	 * API (".../restore/...5.5/..."), plain deflate for the others.
	 */
	static DeflaterOutputStream compress(HttpExchange ex, OutputStream out) throws IOException
	{
		return ex.getRequestURI().getPath().contains("/restore/") ? new GZIPOutputStream(out) : new DeflaterOutputStream(out);
	}

	static void send(HttpExchange ex, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(200, 0);
		try(OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
