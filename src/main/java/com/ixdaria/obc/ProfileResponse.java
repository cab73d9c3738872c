package com.ixdaria.obc;

import com.ixdaria.encryptedio.EncodingOutputStream;
import com.ixdaria.obc.core.ObcHome;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The profile the server sends: &lt;ROOT&gt;&lt;USER …&gt;contacts&lt;/USER&gt;backup sets&lt;/ROOT&gt;. A refused
 * login comes back as the USER's ERROR value and is thrown as its exception.
 */
public class ProfileResponse
{
	private final byte[] data;
	private final Document doc;
	private final Element user;

	public ProfileResponse(ObcHome home, InputStream in) throws ProfileException, ClientVersionException,
			InvalidPasswordException, UserNotFoundException, AccountSuspendedException, ServerBusyException, IOException
	{
		data = in.readAllBytes();
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			throw new ProfileException("Invalid profile: " + e.getMessage());
		}
		user = (Element) doc.getElementsByTagName("USER").item(0);
		if (user == null) throw new ProfileException("No USER in profile");

		String error = user.getAttribute("ERROR");
		if (error.length() == 0) return;
		if ("CLIENT_TYPE_INCORRECT".equals(error)) throw new ClientVersionException(error);
		// PASSWORD_INCORRECT_LOCK_WARN: a wrong password, and the next ones lock the login
		if ("PASSWORD_INCORRECT".equals(error) || "PASSWORD_INCORRECT_LOCK_WARN".equals(error)) throw new InvalidPasswordException(error);
		if ("USER_NOT_EXIST".equals(error)) throw new UserNotFoundException();
		if ("USER_SUSPENDED".equals(error) || "USER_LOCKED".equals(error)) throw new AccountSuspendedException(error);
		if ("SERVER_STOPPED".equals(error)) throw new ServerBusyException(error);
		// USER_QUOTA_EXCEEDED, ADD_ON_MODULES_QUOTA_EXCEEDED and any other refusal
		throw new ProfileException(error);
	}

	/**
	 * The user's TYPE; "USER-REMOVED" for a removed user.
	 */
	public String getStatus()
	{
		return user.getAttribute("TYPE");
	}

	public String getPassword()
	{
		return user.getAttribute("PASSWORD");
	}

	public String getLanguage()
	{
		return user.getAttribute("LANGUAGE");
	}

	/**
	 * The BACKUP_SET elements, in profile order.
	 */
	public ArrayList getBackupSets()
	{
		ArrayList sets = new ArrayList();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName())) sets.add(n);
		}
		return sets;
	}

	/**
	 * Writes the profile as the server sent it, in the profile file's encoded form.
	 */
	public void saveTo(File file) throws IOException
	{
		OutputStream out = new EncodingOutputStream(new FileOutputStream(file));
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}
}
