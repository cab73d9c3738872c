package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The user's profile as the backup server sends it: &lt;ROOT&gt;&lt;USER …&gt;contacts&lt;/USER&gt;backup
 * sets&lt;/ROOT&gt;. The account figures are the USER attributes; sizes are in bytes.
 */
public class AccountInfo
{
	private final Document profile;

	private final Element user;

	private ArrayList<BackupSetInfo> backupSets = new ArrayList<BackupSetInfo>();

	public AccountInfo(JobContext jobContext, Document profile)
	{
		this.profile = profile;
		this.user = (Element) profile.getElementsByTagName("USER").item(0);
		for (Node n = profile.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName()))
			{
				backupSets.add(new BackupSetInfo(jobContext, (Element) n));
			}
		}
	}

	/**
	 * The profile document, as it is sent back to the server: its BACKUP_SET elements are those of
	 * the sets getBackupSets holds now, in that order (a set made elsewhere, such as by the new
	 * backup set wizard, has its element moved into the document).
	 */
	public Document getProfile()
	{
		Element root = profile.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null;)
		{
			Node next = n.getNextSibling();
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName()))
			{
				root.removeChild(n);
			}
			n = next;
		}
		for (int i = 0; i < backupSets.size(); i++)
		{
			Element set = backupSets.get(i).getElement();
			if (set.getOwnerDocument() != profile)
			{
				profile.adoptNode(set);
			}
			root.appendChild(set);
		}
		return profile;
	}

	private long getLong(String name)
	{
		try
		{
			return Long.parseLong(user.getAttribute(name));
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	public String getLoginName()
	{
		return user.getAttribute("LOGIN_NAME");
	}

	public String getPassword()
	{
		return user.getAttribute("PASSWORD");
	}

	/**
	 * The user's TYPE; "USER-REMOVED" for a removed user.
	 */
	public String getStatus()
	{
		return user.getAttribute("TYPE");
	}

	public void setToken(String token)
	{
		user.setAttribute("TOKEN", token);
	}

	public ArrayList<BackupSetInfo> getBackupSets()
	{
		return backupSets;
	}

	public void setBackupSets(ArrayList backupSets)
	{
		this.backupSets = backupSets;
	}

	public BackupSetInfo getBackupSetByName(String name)
	{
		for (int i = 0; i < backupSets.size(); i++)
		{
			if (backupSets.get(i).getName().equals(name))
			{
				return backupSets.get(i);
			}
		}
		return null;
	}

	public BackupSetInfo getBackupSetById(String id)
	{
		for (int i = 0; i < backupSets.size(); i++)
		{
			if (backupSets.get(i).getId().equals(id))
			{
				return backupSets.get(i);
			}
		}
		return null;
	}

	public int getProfileCount()
	{
		return (int) getLong("PROFILE_COUNT");
	}

	public int getProfileLimit()
	{
		return (int) getLong("PROFILE_LIMIT");
	}

	public int getProfileTimeout()
	{
		return (int) getLong("PROFILE_TIMEOUT");
	}

	public int getVmwareQuota()
	{
		return (int) getLong("VMWARE_QUOTA");
	}

	public int getMsVmQuota()
	{
		return (int) getLong("MS_VM_QUOTA");
	}

	public long getQuota()
	{
		return getLong("QUOTA");
	}

	public long getDataUsage()
	{
		return getLong("DATA_SIZE");
	}

	public long getRecycleBinUsage()
	{
		return getLong("RETAIN_SIZE");
	}

	/**
	 * In simple mode the usage is counted before compression.
	 */
	public long getSimpleModeDataUsage()
	{
		return getLong("TOTAL_UNCOMPRESS_FILE_SIZE");
	}

	public long getSimpleModeRecycleBinUsage()
	{
		return getLong("TOTAL_RETAIN_UNCOMPRESS");
	}

	public long getDataFileCount()
	{
		return getLong("DATA_FILE");
	}

	public long getRecycleBinFileCount()
	{
		return getLong("RETAIN_FILE");
	}

	public long getTotalBackupSize()
	{
		return getLong("TOTAL_UPLOAD_SIZE");
	}

	public long getTotalBackupFileCount()
	{
		return getLong("TOTAL_UPLOAD_FILE");
	}

	public long getTotalRestoreSize()
	{
		return getLong("TOTAL_RESTORE_SIZE");
	}

	public long getTotalRestoreFileCount()
	{
		return getLong("TOTAL_RESTORE_FILE");
	}

	/**
	 * Null unless the user belongs to a group with a quota of its own (USER attribute
	 * GROUP_QUOTA, its usage in GROUP_DATA_SIZE).
	 */
	public GroupQuota getGroupQuota()
	{
		if (!user.hasAttribute("GROUP_QUOTA"))
		{
			return null;
		}
		return new GroupQuota(getLong("GROUP_QUOTA"), getLong("GROUP_DATA_SIZE"));
	}
}
