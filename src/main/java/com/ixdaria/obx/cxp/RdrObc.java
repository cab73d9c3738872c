package com.ixdaria.obx.cxp;

import com.ixdaria.net.ConnectionConfig;
import com.ixdaria.net.ObsrLocateRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The redirector's answer to where a user's backup server is. It comes as a setting,
 * &lt;Setting&gt;&lt;Key name="com.ixdaria.obx.cxp.RdrObc"&gt; with one &lt;Value type name data/&gt; per field,
 * or as &lt;Reply&gt;&lt;REASON/&gt;&lt;/Reply&gt; when the redirector has no server to give.
 */
public class RdrObc
{
	private static final String NAMESPACE = "com.ixdaria.obx.cxp.RdrObc";

	private final Map values = new HashMap();

	private RdrObc()
	{
	}

	public String getHostname()
	{
		return (String) values.get("rsv-hostname");
	}

	public long getPort()
	{
		return Long.parseLong((String) values.get("rsv-port"));
	}

	public String getProtocol()
	{
		return (String) values.get("rsv-protocol");
	}

	/**
	 * Asks the redirector at protocol://hostname:port for the server of the login name.
	 */
	public static RdrObc getNewInstance(String sLoginName, String sPwdEncode, String sProtocol, String sHostname, int iPort)
		throws IOException
	{
		Map config = new HashMap();
		config.put("PROTOCOL", sProtocol);
		config.put("HOST", sHostname + ":" + iPort);
		InputStream in = new ObsrLocateRequest(new ConnectionConfig(config), sLoginName, "OBM").openStream();
		try
		{
			return getNewInstance(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the answer; null when it holds no RdrObc. The stream is left open.
	 */
	public static RdrObc getNewInstance(InputStream in) throws IOException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = f.newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
		Element root = doc.getDocumentElement();
		if ("Reply".equals(root.getNodeName()))
		{
			Element reason = (Element) root.getElementsByTagName("*").item(0);
			String tag = reason == null ? "" : reason.getNodeName();
			if ("NO_SUCH_USER".equals(tag)) throw new NoSuchUserException(tag);
			if ("FREE_TRIAL_NOT_ENABLED".equals(tag)) throw new FreeTrialDisabledException(tag);
			throw new FailedToGetHostException(reason == null ? "" : tag + " " + reason.getTextContent());
		}
		NodeList keys = root.getElementsByTagName("Key");
		for (int i = 0; i < keys.getLength(); i++)
		{
			Element key = (Element) keys.item(i);
			if (!NAMESPACE.equals(key.getAttribute("name"))) continue;
			RdrObc obj = new RdrObc();
			NodeList fields = key.getElementsByTagName("Value");
			for (int j = 0; j < fields.getLength(); j++)
			{
				Element field = (Element) fields.item(j);
				obj.values.put(field.getAttribute("name"), field.getAttribute("data"));
			}
			return obj;
		}
		return null;
	}

	/**
	 * The redirector could not tell a server.
	 */
	public static class FailedToGetHostException extends IOException
	{
		public FailedToGetHostException(String message)
		{
			super(message);
		}
	}

	/**
	 * The redirector knows no such user.
	 */
	public static class NoSuchUserException extends IOException
	{
		public NoSuchUserException(String message)
		{
			super(message);
		}
	}

	/**
	 * The redirector gives no server for free trial sign-up.
	 */
	public static class FreeTrialDisabledException extends IOException
	{
		public FreeTrialDisabledException(String message)
		{
			super(message);
		}
	}
}
