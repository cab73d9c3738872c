package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The user's profile as the server sends it: a ROOT element holding the USER element (the
 * account's attributes) and a BACKUP_SET element per backup set. The backup sets read and write
 * their elements in the document, so getProfileData and saveProfile give the profile with their
 * changes.
 */
public class CdpUtil extends BackupSetSettings
{
	private Document document;

	public CdpUtil()
	{
	}

	/** The profile read from in, for the client of context. */
	public CdpUtil(BackupContext context, InputStream in) throws IOException
	{
		readProfile(in);
		if (context != null)
		{
			ClientCredentials login = context.getCredentials();
			ServerEndpoint endpoint = context.getPrimaryEndpoint();
			setAccount(endpoint != null ? endpoint.getHost() : null, endpoint != null ? endpoint.getPort() : null,
				login.getLoginName(), login.getPassword(), login.getLoginName());
		}
	}

	public void readProfile(InputStream in) throws IOException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = f.newDocumentBuilder().parse(in);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("[CdpUtil.readProfile] " + e.getMessage(), e);
		}
	}

	/** The profile as XML text. */
	public String getProfileData() throws IOException
	{
		StringWriter w = new StringWriter();
		write(new StreamResult(w));
		return w.toString();
	}

	public void saveProfile(File file) throws IOException
	{
		OutputStream out = new EncodingOutputStream(new FileOutputStream(file));
		try
		{
			write(new StreamResult(out));
		}
		finally
		{
			out.close();
		}
	}

	public void save(File file) throws IOException
	{
		saveProfile(file);
	}

	private void write(Result result) throws IOException
	{
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), result);
		}
		catch (Exception e)
		{
			throw new IOException("[CdpUtil.write] " + e.getMessage(), e);
		}
	}

	/** The backup server's version, OBS_VERSION of the profile's SERVER element; "" when it has none. */
	public String getServerVersion()
	{
		NodeList servers = document.getElementsByTagName("SERVER");
		return servers.getLength() == 0 ? "" : ((Element) servers.item(0)).getAttribute("OBS_VERSION");
	}

	/** The backup sets in the order the profile lists them. */
	public ArrayList getBackupSets()
	{
		ArrayList sets = new ArrayList();
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName()))
				sets.add(new BackupSet((Element) n));
		}
		return sets;
	}

	public ArrayList getBackupSetList()
	{
		return getBackupSets();
	}

	/** The backup set of that ID, or null. */
	public BackupSet getBackupSet(String id)
	{
		ArrayList sets = getBackupSets();
		for (int i = 0; i < sets.size(); i++)
		{
			if (((BackupSet) sets.get(i)).getId().equals(id))
				return (BackupSet) sets.get(i);
		}
		return null;
	}

	public BackupSet getBackupSetById(String id)
	{
		return getBackupSet(id);
	}

	/** The encryption and compression setting of the backup set of that ID, or null. */
	public BackupSetting getBackupSetting(String id)
	{
		BackupSet set = getBackupSet(id);
		return set == null ? null : set.getSetting();
	}

	/** The first backup set of that name, or null. */
	public BackupSet getBackupSetByName(String name)
	{
		ArrayList sets = getBackupSets();
		for (int i = 0; i < sets.size(); i++)
		{
			if (((BackupSet) sets.get(i)).getName().equals(name))
				return (BackupSet) sets.get(i);
		}
		return null;
	}

	/** The language of the user's messages; "" when the profile gives none. */
	public String getLanguage()
	{
		return user("LANGUAGE");
	}

	/** The time zone of the user's jobs (TIMEZONE), e.g. GMT; "" when the profile gives none. */
	public String getTimeZone()
	{
		return user("TIMEZONE");
	}

	/** Why the server refused the profile, e.g. PASSWORD_INCORRECT; "" when it sent the profile. */
	public String getError()
	{
		return user("ERROR");
	}

	/** The account's status, e.g. USER-REMOVED; "" when the profile gives none. */
	public String getStatus()
	{
		return user("STATUS");
	}

	/** Whether the server sent the profile of an account that is not removed. */
	public boolean isBackupAllowed()
	{
		return "".equals(getError()) && !"USER-REMOVED".equals(getStatus());
	}

	/** Whether the account is a paid one (TYPE PAID), not a trial. */
	public boolean isPaidEdition()
	{
		return "PAID".equals(user("TYPE"));
	}

	/** Whether the account may run on a NAS client (ENABLED_NAS_CLIENT). */
	public boolean isJvmRoyaltyPaid()
	{
		return "Y".equals(user("ENABLED_NAS_CLIENT"));
	}

	/** Whether the server enabled in-file delta for the account (ENABLED_DELTA_BLOCK). */
	public boolean isDeltaEnabled()
	{
		return "Y".equals(user("ENABLED_DELTA_BLOCK"));
	}

	public boolean isDeltaBlockAllowed()
	{
		return isDeltaEnabled();
	}

	/** Whether the server merges the account's deltas (ENABLED_DELTA_MERGE). */
	public boolean isDeltaMergeEnabled()
	{
		return "Y".equals(user("ENABLED_DELTA_MERGE"));
	}

	public boolean isDeltaMergeAllowed()
	{
		return isDeltaMergeEnabled();
	}

	/** Whether the sets may run when the user logs out (ENABLED_LOGOUT_BACKUP). */
	public boolean isRunLogoutBackup()
	{
		return "Y".equals(user("ENABLED_LOGOUT_BACKUP"));
	}

	/** Whether the sets may run while the computer was offline (ENABLED_OFFLINE_BACKUP). */
	public boolean isOfflineBackupEnabled()
	{
		return "Y".equals(user("ENABLED_OFFLINE_BACKUP"));
	}

	/** Whether the server enabled the MySQL module for the account (ENABLED_MYSQL). */
	public boolean checkMySQL()
	{
		return "Y".equals(user("ENABLED_MYSQL"));
	}

	public boolean isMySqlEnabled()
	{
		return checkMySQL();
	}

	/** The database backup of a database set is the MySQL one. */
	public boolean isDbBackupEnabled()
	{
		return checkMySQL();
	}

	/** Whether the server enabled the Lotus Domino module for the account (ENABLED_LOTUS_DOMINO). */
	public boolean isLotusDominoEnabled()
	{
		return "Y".equals(user("ENABLED_LOTUS_DOMINO"));
	}

	public boolean isLotusBackupEnabled()
	{
		return isLotusDominoEnabled();
	}

	public boolean isDominoModuleEnabled()
	{
		return isLotusDominoEnabled();
	}

	/** Whether the server enabled the Lotus Notes module for the account (ENABLED_LOTUS_NOTES). */
	public boolean checkLotusNotes()
	{
		return "Y".equals(user("ENABLED_LOTUS_NOTES"));
	}

	public boolean isLotusNotesEnabled()
	{
		return checkLotusNotes();
	}

	/** The Lotus Notes sets are the ones DominoBackupJob runs. */
	public boolean isDominoBackupEnabled()
	{
		return checkLotusNotes();
	}

	/** Whether the server enabled the Exchange Server module for the account (ENABLED_MSEXCHANGE). */
	public boolean checkMSExchange()
	{
		return "Y".equals(user("ENABLED_MSEXCHANGE"));
	}

	public boolean isExchangeEnabled()
	{
		return checkMSExchange();
	}

	public boolean isExchangeBackupEnabled()
	{
		return checkMSExchange();
	}

	/** Exchange Server backup is licensed to a paid account with the module enabled. */
	public boolean isExchangeLicensed()
	{
		return isPaidEdition() && checkMSExchange();
	}

	/** Whether the server enabled the Exchange mailbox (MAPI) module (ENABLED_EXCHANGE_MAILBOX). */
	public boolean isMapiEnabled()
	{
		return "Y".equals(user("ENABLED_EXCHANGE_MAILBOX"));
	}

	/** How many mailboxes the account may back up (EXCHANGE_MAILBOX_QUOTA). */
	public int getMailboxQuota()
	{
		return (int) userNumber("EXCHANGE_MAILBOX_QUOTA");
	}

	/** The backup sets whose mailboxes count against the mailbox quota: all of the account's. */
	public ArrayList getMailboxes()
	{
		return getBackupSets();
	}

	/** Whether the server enabled the SQL Server module for the account (ENABLED_MSSQL). */
	public boolean checkMSSQL()
	{
		return "Y".equals(user("ENABLED_MSSQL"));
	}

	public boolean isSqlServerEnabled()
	{
		return checkMSSQL();
	}

	public boolean isSqlServerBackupEnabled()
	{
		return checkMSSQL();
	}

	/** Whether the server enabled the Oracle module for the account (ENABLED_ORACLE). */
	public boolean checkOracle()
	{
		return "Y".equals(user("ENABLED_ORACLE"));
	}

	public boolean isOracleEnabled()
	{
		return checkOracle();
	}

	public boolean isOracleModuleEnabled()
	{
		return checkOracle();
	}

	/** Whether the server enabled ShadowProtect bare metal backup (ENABLED_SHADOWPROTECT_BARE_METAL). */
	public boolean isShadowProtectEnabled()
	{
		return "Y".equals(user("ENABLED_SHADOWPROTECT_BARE_METAL"));
	}

	/** Whether the server enabled Windows system backup (ENABLED_WIN_SERVER_2008_BARE_METAL). */
	public boolean isWindowsSystemBackupEnabled()
	{
		return "Y".equals(user("ENABLED_WIN_SERVER_2008_BARE_METAL"));
	}

	/** Whether the server enabled Hyper-V backup for the account (ENABLED_MS_VM). */
	public boolean isHyperVEnabled()
	{
		return "Y".equals(user("ENABLED_MS_VM"));
	}

	/** Whether the server enabled VMware backup for the account (ENABLED_VMWARE). */
	public boolean isVMwareEnabled()
	{
		return "Y".equals(user("ENABLED_VMWARE"));
	}

	/**
	 * The replication temporary set of that ID, or null. The profile read here lists only the
	 * account's own BACKUP_SET elements, so none is found.
	 */
	public BackupSet getReplicationTempBackupSet(String id)
	{
		return null;
	}

	/** Whether the server enabled local copies for the account (ENABLED_LOCAL_COPY). */
	public boolean isLocalBackupEnabled()
	{
		return "Y".equals(user("ENABLED_LOCAL_COPY"));
	}

	public String getOwnerName()
	{
		return user("LOGIN_NAME");
	}

	public long getQuota()
	{
		return userNumber("QUOTA");
	}

	public long getDataSize()
	{
		return userNumber("DATA_SIZE");
	}

	/** Size of the retained (deleted or older) files. */
	public long getRecycleSize()
	{
		return userNumber("RETAIN_SIZE");
	}

	/** Bytes uploaded in all. */
	public long getTotalBackup()
	{
		return userNumber("TOTAL_UPLOAD_SIZE");
	}

	/** Bytes restored in all. */
	public long getTotalRestore()
	{
		return userNumber("TOTAL_RESTORE_SIZE");
	}

	/** Whether the server enabled continuous data protection for the account (ENABLED_CDP). */
	public boolean isCdpEnabled()
	{
		return "Y".equals(user("ENABLED_CDP"));
	}

	/** Whether the server enabled shadow copies (VSS) for the account (ENABLED_SHADOW_COPY). */
	public boolean isShadowCopyAllowed()
	{
		return "Y".equals(user("ENABLED_SHADOW_COPY"));
	}

	public static boolean isCdpEnabled(BackupSet set)
	{
		return set.isCdpEnabled();
	}

	/** The computer that runs continuous backup of the set; "" for any. */
	public static String getCdpHost(BackupSet set)
	{
		return set.getElement().getAttribute("CDP_HOST");
	}

	/** Whether the set's continuous backup runs on another computer than this one. */
	public static boolean isForOtherHost(BackupSet set)
	{
		String host = getCdpHost(set);
		return host.length() > 0 && !host.equalsIgnoreCase(AppConfig.getHostName());
	}

	/** The profile's USER element, or null when it has none. */
	protected Element getUserElement()
	{
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "USER".equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	protected String user(String name)
	{
		Element u = getUserElement();
		return u == null ? "" : u.getAttribute(name);
	}

	protected long userNumber(String name)
	{
		String v = user(name).trim();
		try
		{
			return v.length() == 0 ? 0L : Long.parseLong(v);
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}
}
