package com.ixdaria.backup;

import com.ixdaria.encryptedio.DecodingInputStream;
import com.ixdaria.encryptedio.EncodingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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
 * The user's profile as the backup server sends it, &lt;ROOT&gt;&lt;USER …/&gt;&lt;BACKUP_SET …/&gt;…&lt;/ROOT&gt;,
 * with the login and server of the session that fetched it. The requests of a job send the login
 * name and password first; the callers ask for them under several names.
 */
public class ServerSettings implements BackupSetOptions
{
	protected ObcConfig owner;
	private byte[] profileData = new byte[0];
	private Element user;
	private ArrayList backupSets = new ArrayList();

	public ServerSettings()
	{
	}

	public ServerSettings(ObcConfig owner)
	{
		this.owner = owner;
	}

	/**
	 * Replaces the profile by the one read from in.
	 */
	public synchronized void loadProfile(InputStream in) throws IOException
	{
		byte[] data = in.readAllBytes();
		Document doc;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			throw new IOException("Invalid profile: " + e.getMessage());
		}
		ArrayList sets = new ArrayList();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName()))
			{
				Element e = (Element) n;
				BackupSet bset = new BackupSet(owner);
				bset.setSessionId(e.getAttribute("ID"));
				bset.setName(e.getAttribute("NAME"));
				bset.setBackupSetType(e.getAttribute("TYPE"));
				// A database set's server, login and dump program folder, as the profile names them.
				bset.setHost(e.getAttribute("HOST"));
				bset.setHostNameValue(e.getAttribute("PORT"));
				bset.setUserName(e.getAttribute("USER"));
				bset.setPassword(e.getAttribute("PASSWORD"));
				bset.setDataPath(e.getAttribute("BIN_DIR"));
				ArrayList selected = new ArrayList();
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				{
					if ("SEL-SOURCE".equals(c.getNodeName()))
						selected.add(c.getTextContent());
				}
				bset.setSelectedPaths(selected);
				sets.add(bset);
			}
		}
		profileData = data;
		user = (Element) doc.getElementsByTagName("USER").item(0);
		backupSets = sets;
	}

	public final void applyProfileFile(File file) throws IOException
	{
		InputStream in = new DecodingInputStream(new FileInputStream(file));
		try
		{
			loadProfile(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes the profile as the server sent it, in the profile file's encoded form.
	 */
	public final void writeTo(File file) throws IOException
	{
		OutputStream out = new EncodingOutputStream(new FileOutputStream(file));
		try
		{
			out.write(profileData);
		}
		finally
		{
			out.close();
		}
	}

	public final byte[] getProfileData()
	{
		return profileData;
	}

	private final String getUserValue(String name)
	{
		return (user == null) ? "" : user.getAttribute(name);
	}

	private final boolean isUserFlag(String name)
	{
		return "Y".equals(getUserValue(name));
	}

	/**
	 * The user's TYPE; "USER-REMOVED" for a removed user.
	 */
	public final String getStatus()
	{
		return getUserValue("TYPE");
	}

	public final String getEmail()
	{
		return getUserValue("EMAIL");
	}

	// -- backup sets

	/**
	 * The backup sets of the profile (ID, name and type of its BACKUP_SET elements), in profile order.
	 */
	public final ArrayList getBackupSets()
	{
		return backupSets;
	}

	public final ArrayList getBackupSetList()
	{
		return backupSets;
	}

	public final void setBackupSetList(ArrayList list)
	{
		backupSets = list;
	}

	// -- state of the account

	/**
	 * A profile has been received for a user the server knows.
	 */
	public final boolean isLoggedIn()
	{
		return user != null && user.getAttribute("ERROR").length() == 0;
	}

	/** The account is a paid one (TYPE PAID), as BackupContext.isActivated has it. */
	public final boolean isActivated()
	{
		return isLoggedIn() && "PAID".equals(getStatus());
	}

	public final boolean isBackupAllowed()
	{
		return isLoggedIn() && !"USER-REMOVED".equals(getStatus());
	}

	public final boolean checkAccount()
	{
		return isBackupAllowed();
	}

	// -- modules the account may use

	public final boolean isMssqlEnabled()
	{
		return isUserFlag("ENABLED_MSSQL");
	}

	public final boolean isMsSqlEnabled()
	{
		return isMssqlEnabled();
	}

	public final boolean isMssqlModuleEnabled()
	{
		return isMssqlEnabled();
	}

	public final boolean isMsExchangeEnabled()
	{
		return isUserFlag("ENABLED_MSEXCHANGE");
	}

	public final boolean isOracleEnabled()
	{
		return isUserFlag("ENABLED_ORACLE");
	}

	public final boolean isOracleModuleEnabled()
	{
		return isOracleEnabled();
	}

	public final boolean isLotusDominoEnabled()
	{
		return isUserFlag("ENABLED_LOTUS_DOMINO");
	}

	public final boolean isLotusNotesEnabled()
	{
		return isUserFlag("ENABLED_LOTUS_NOTES");
	}

	public final boolean isMySqlEnabled()
	{
		return isUserFlag("ENABLED_MYSQL");
	}

	public final boolean isDeltaBlockEnabled()
	{
		return isUserFlag("ENABLED_DELTA_BLOCK");
	}

	public final boolean isBlockDeltaEnabled()
	{
		return isDeltaBlockEnabled();
	}

	public final boolean isCdpModuleEnabled()
	{
		return isUserFlag("ENABLED_CDP");
	}

	public final boolean isOfflineBsetEnabled()
	{
		return isUserFlag("ENABLED_OFFLINE_BACKUP");
	}

	public final boolean isLogoutBsetEnabled()
	{
		return isUserFlag("ENABLED_LOGOUT_BACKUP");
	}

	public final boolean isShadowCopyLicensed()
	{
		return isUserFlag("ENABLED_SHADOW_COPY");
	}

	/**
	 * The client may run on a NAS.
	 */
	public final boolean isJvmRoyaltyEnabled()
	{
		return isUserFlag("ENABLED_NAS_CLIENT");
	}

	public final boolean isSystemStateAllowed()
	{
		return isUserFlag("ENABLED_SYSTEM_STATE");
	}

	public final boolean isExchangeEnabled()
	{
		return isMsExchangeEnabled();
	}

	public final boolean isMsMailEnabled()
	{
		return isUserFlag("ENABLED_EXCHANGE_MAILBOX");
	}

	public final boolean isVmEnabled()
	{
		return isUserFlag("ENABLED_VMWARE");
	}

	public final boolean isWinSystemEnabled()
	{
		return isUserFlag("ENABLED_WIN_SERVER_2008_BARE_METAL");
	}

	/**
	 * How many mailboxes the account may back up.
	 */
	public final int getMailboxQuota()
	{
		String quota = getUserValue("EXCHANGE_MAILBOX_QUOTA");
		return (quota.length() > 0) ? Integer.parseInt(quota) : 0;
	}

	/**
	 * The backup sets whose mailboxes count against the mailbox quota: all of the account's.
	 */
	public final ArrayList getMailboxSets()
	{
		return getBackupSets();
	}

	// -- login and server of the session

	/**
	 * The login name of the session (the configuration's ID).
	 */
	public final String getUserId()
	{
		return owner.getConfigStore().getId();
	}

	/**
	 * The password of the session; the profile's once it has one.
	 */
	public final String getPassword()
	{
		String pwd = getUserValue("PASSWORD");
		return (pwd.length() > 0) ? pwd : owner.getConfigStore().getPassword();
	}

	public final String getUserName()
	{
		return getUserId();
	}

	public final String getLoginId()
	{
		return getUserId();
	}

	public final String getLoginName()
	{
		return getUserId();
	}

	public final String getUsername()
	{
		return getUserId();
	}

	public final String getUser()
	{
		return getUserId();
	}

	public String getOwner()
	{
		return getUserId();
	}

	public final String getMasterKey()
	{
		return getUserId();
	}

	public final String getCid()
	{
		return getUserId();
	}

	public final String getClientName()
	{
		return getUserId();
	}

	public final String getServerName()
	{
		return getUserId();
	}

	public final String getServerHost()
	{
		return getUserId();
	}

	public final String getServerUrl()
	{
		return getUserId();
	}

	public final String getRemoteHost()
	{
		return getUserId();
	}

	public final String getUrl()
	{
		return getUserId();
	}

	public final String getUserPassword()
	{
		return getPassword();
	}

	public final String getLoginPassword()
	{
		return getPassword();
	}

	public final String getRsaKey()
	{
		return getPassword();
	}

	public final String getClientKey()
	{
		return getPassword();
	}

	public final String getServerKey()
	{
		return getPassword();
	}

	public final String getServerPath()
	{
		return getPassword();
	}

	public final String getListenPort()
	{
		return getPassword();
	}

	public final String getDomain()
	{
		return getPassword();
	}

	/**
	 * The server's host name, without the port of "host:port".
	 */
	public final String getHost()
	{
		String host = owner.getConfigStore().getHost();
		int i = (host == null) ? -1 : host.lastIndexOf(':');
		return (i < 0) ? host : host.substring(0, i);
	}

	/**
	 * The port of "host:port", else the protocol's default.
	 */
	public final String getPort()
	{
		String host = owner.getConfigStore().getHost();
		int i = (host == null) ? -1 : host.lastIndexOf(':');
		if (i >= 0) return host.substring(i + 1);
		return "https".equalsIgnoreCase(owner.getConfigStore().getProtocol()) ? "443" : "80";
	}
}
