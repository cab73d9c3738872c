package com.ixdaria.obcs;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The user's profile: &lt;ROOT&gt;&lt;USER TYPE OWNER …&gt;…&lt;/USER&gt;&lt;BACKUP_SET …/&gt;…&lt;/ROOT&gt;.
 */
public class UserProfile
{
	private Element user;
	private ArrayList backupSets = new ArrayList();

	/**
	 * Replaces the profile by the one read from in. A USER with an ERROR value is a refused login.
	 */
	public synchronized void load(InputStream in) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(in);

		Element u = (Element) doc.getElementsByTagName("USER").item(0);

		if (u == null)
		{ throw new XmlParseException("No USER in profile"); }

		if (u.getAttribute("ERROR").length() > 0)
		{ throw new LoginFailedException(u.getAttribute("ERROR")); }

		ArrayList sets = new ArrayList();

		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName()))
			{ sets.add(new BackupSetInfo((Element) n)); }
		}

		user = u;
		backupSets = sets;
	}

	public synchronized String getType()
	{ return (user == null) ? null : user.getAttribute("TYPE"); }

	public synchronized String getOwner()
	{ return (user == null) ? null : user.getAttribute("OWNER"); }

	/**
	 * The BackupSetInfo of each BACKUP_SET, in profile order.
	 */
	public synchronized ArrayList getBackupSets()
	{ return backupSets; }
}
