package com.ixdaria.obc.ui;

import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ChoiceItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The backup sets of the logged-in user by name, and the latest backups the summary shows.
 */
public class BackupHistory
{
	/**
	 * The latest backups as ChoiceItem entries (title, detail), newest first; while it is empty
	 * the summary shows its no-history label.
	 */
	private static final ArrayList historyList = new ArrayList();

	/**
	 * Made anew from the sets' last backup times (LAST_BACKUP_TIME, which a backup sets): the set's
	 * name and that time.
	 */
	public static ArrayList getHistoryList()
	{
		ArrayList backupSets = new ArrayList();
		if (loadBackupSets() != null)
		{
			backupSets.addAll(loadBackupSets());
		}
		backupSets.sort(Comparator.comparingLong(b -> -((BackupSetInfo) b).getLastBackupTime()));
		historyList.clear();
		for (int i = 0; i < backupSets.size(); i++)
		{
			BackupSetInfo bSet = (BackupSetInfo) backupSets.get(i);
			if (bSet.getLastBackupTime() > 0)
			{
				historyList.add(new ChoiceItem(bSet.getName(), DateFormat.getDateTimeInstance().format(new Date(bSet.getLastBackupTime()))));
			}
		}
		return historyList;
	}

	/**
	 * The backup sets of the user profile, null before a profile is loaded.
	 */
	public static ArrayList loadBackupSets()
	{
		return UploadBase.getBackupSets();
	}

	/**
	 * The first set of that name, null if none or the list is null.
	 */
	public static BackupSetInfo findBackupSet(ArrayList backupSets, String name)
	{
		if (backupSets == null)
		{
			return null;
		}
		for (int i = 0; i < backupSets.size(); i++)
		{
			BackupSetInfo bSet = (BackupSetInfo) backupSets.get(i);
			if (bSet.getName() != null && bSet.getName().equals(name))
			{
				return bSet;
			}
		}
		return null;
	}

	public static boolean containsName(ArrayList backupSets, String name)
	{
		return findBackupSet(backupSets, name) != null;
	}

	/**
	 * The settings a set the new backup set wizard makes starts with: incremental in-file delta.
	 */
	public static void applyDefaultSettings(BackupSetInfo bSet)
	{
		bSet.setInFileDeltaType("I");
	}

	/**
	 * The index of the first set whose id or name is the key, -1 if none or the list is null.
	 */
	public static int indexOfBackupSet(ArrayList backupSets, String key)
	{
		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			BackupSetInfo bSet = (BackupSetInfo) backupSets.get(i);
			if (bSet.getId().equals(key) || bSet.getName().equals(key))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes the sets the user profile's sets: their BACKUP_SET elements replace the profile's, so
	 * the profile sent back to the server holds them.
	 */
	public static void saveBackupSets(ArrayList backupSets)
	{
		AccountInfo profile = ProfileHandler.getUserProfile();
		if (profile == null)
		{
			return;
		}
		Document document = profile.getProfile();
		Element root = document.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null;)
		{
			Node next = n.getNextSibling();
			if (n instanceof Element && "BACKUP_SET".equals(n.getNodeName()))
			{
				root.removeChild(n);
			}
			n = next;
		}
		ArrayList saved = new ArrayList();
		for (int i = 0; i < backupSets.size(); i++)
		{
			BackupSetInfo bSet = (BackupSetInfo) backupSets.get(i);
			if (bSet.getElement().getOwnerDocument() != document)
			{
				// a set made by the wizard has an element of its own document
				BackupSetInfo imported = new BackupSetInfo(bSet.getJobContext(), (Element) document.importNode(bSet.getElement(), true));
				imported.setModified(true);
				bSet = imported;
			}
			root.appendChild(bSet.getElement());
			saved.add(bSet);
		}
		profile.setBackupSets(saved);
	}
}
