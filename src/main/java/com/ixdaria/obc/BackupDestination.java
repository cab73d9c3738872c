package com.ixdaria.obc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The user's profile as the backup jobs read it: the account their requests log in with (the
 * login name and password, read in pairs under several names and passed on as the first two
 * arguments of a request), the backup sets, the contacts, and the modules and licences the server
 * enabled for the account.
 */
public class BackupDestination extends UserProfile
{
	public BackupDestination(com.ixdaria.obc.core.BackupContext context, InputStream in) throws IOException
	{
		super(context, in);
	}

	// the login name, under the names the callers read it by

	public String getHostname() { return getLoginName(); }
	public String getDestinationName() { return getLoginName(); }
	public String getDestinationType() { return getLoginName(); }
	public String getDir() { return getLoginName(); }
	public String getHostKey() { return getLoginName(); }
	public String getType() { return getLoginName(); }

	// the password, under the names the callers read it by

	public String getRootPath() { return getPassword(); }
	public String getDestinationPath() { return getPassword(); }
	public String getDestinationLocation() { return getPassword(); }
	public String getZone() { return getPassword(); }
	public String getServerKey() { return getPassword(); }
	public String getUserId() { return getPassword(); }
	public String getServer() { return getPassword(); }

	/**
	 * The contacts of the account (CONTACT elements of USER), each a ContactInfo of its ID, NAME
	 * and EMAIL.
	 */
	public ArrayList getContacts()
	{
		ArrayList contacts = new ArrayList();
		Element user = getUserElement();
		for (Node n = user == null ? null : user.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "CONTACT".equals(n.getNodeName()))
			{
				Element e = (Element) n;
				contacts.add(new ContactInfo(e.getAttribute("ID"), e.getAttribute("NAME"), e.getAttribute("EMAIL")));
			}
		}
		return contacts;
	}

	// the licences and modules the server enabled for the account

	/** A client without a screen runs only when the account pays for it (ENABLED_NAS_CLIENT). */
	public boolean hasValidLicense() { return isJvmRoyaltyPaid(); }
	public boolean isJvmRoyaltyEnabled() { return isJvmRoyaltyPaid(); }
	public boolean isRoyaltyEnabled() { return isJvmRoyaltyPaid(); }
	public boolean hasJvmRoyalty() { return isJvmRoyaltyPaid(); }

	/** Shadow copy is licensed to the account (ENABLED_SHADOW_COPY). */
	public boolean isLicensed()
	{
		return "Y".equals(user("ENABLED_SHADOW_COPY"));
	}

	/** A paid account is exempt from the trial limits. */
	public boolean isExempt()
	{
		return isPaidEdition();
	}

	public boolean isLotusNotesEnabled()
	{
		return "Y".equals(user("ENABLED_LOTUS_NOTES"));
	}

	public boolean isOracleModuleEnabled()
	{
		return "Y".equals(user("ENABLED_ORACLE"));
	}

	public boolean isMySqlModuleEnabled()
	{
		return isMySqlEnabled();
	}
}
