/*
 * Static helpers over the backup sets held in the current user profile from
 * UserProfileHandler.getUserProfile(). getBackupSets filters the profile's list down to BackupSet
 * entries, and the ByIndex and ByName lookups build on it. The methods that take a list work on
 * whatever list is passed in. The rest turn a set into display text or a selection status code,
 * pair each set with its newest dated log, or map set type strings to localized labels.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupSetUtil
{

	public BackupSetUtil()
	{
	}

	/**
	 * Matches on getName3, while indexOfBackupSet matches on the session id. Entries that are not
	 * BackupSet are skipped, and a null name or a null or empty list gives false.
	 */
	public static final boolean containsBackupSet(ArrayList arraylist, String s)
	{
		if(s == null || arraylist == null || arraylist.size() <= 0)
			return false;
		for(int i = 0; i < arraylist.size(); i++)
		{
			Object obj = arraylist.get(i);
			if((obj instanceof BackupSet) && s.equals(((BackupSet)obj).getName3()))
				return true;
		}

		return false;
	}

	public static final ArrayList getBackupSets()
	{
		SessionInfo userprofile = UserProfileHandler.getUserProfile();
		ArrayList arraylist = userprofile != null ? userprofile.getBackupSetList() : null;
		if(arraylist == null)
			return null;
		// remove(i--) steps the index back so the element that shifts into slot i is checked next.
		// For [A, x, B] with x not a BackupSet, x is removed at 1, i drops to 0, the loop raises
		// it to 1 and B is checked.
		for(int i = 0; i < arraylist.size(); i++)
			if(!(arraylist.get(i) instanceof BackupSet))
				arraylist.remove(i--);

		return arraylist;
	}

	public static final void setBackupSets(ArrayList arraylist)
	{
		SessionInfo userprofile = UserProfileHandler.getUserProfile();
		if(userprofile != null)
			userprofile.setBackupSetList(arraylist);
	}

	/**
	 * Returns null for a null list or an index outside 0..size-1. An entry that is not a BackupSet
	 * would fail the cast.
	 */
	public static final BackupSet getBackupSetAt(ArrayList arraylist, int i)
	{
		if(arraylist == null || i < 0 || i >= arraylist.size())
			return null;
		else
			return (BackupSet)arraylist.get(i);
	}

	public static final BackupSet getBackupSetByIndex(int i)
	{
		return getBackupSetAt(getBackupSets(), i);
	}

	/**
	 * Goes through indexOfBackupSet, which compares s with each set's session id, so this method
	 * and findBackupSetByName find a set by id. A result of -1 maps to null.
	 */
	public static final BackupSet findBackupSet(ArrayList arraylist, String s)
	{
		int i = indexOfBackupSet(arraylist, s);
		if(i == -1)
			return null;
		else
			return (BackupSet)arraylist.get(i);
	}

	public static final BackupSet findBackupSetByName(String s)
	{
		return findBackupSet(getBackupSets(), s);
	}

	public static final int indexOfBackupSet(ArrayList arraylist, String s)
	{
		if(arraylist == null || s == null)
			return -1;
		for(int i = 0; i < arraylist.size(); i++)
		{
			Object obj = arraylist.get(i);
			if(!(obj instanceof BackupSet))
				continue;
			if(s.equals(((BackupSet)obj).getSessionId()))
				return i;
		}

		return -1;
	}

	public static final String getBackupSetDisplayName(BackupSet backupset)
	{
		String s = "";
		if(backupset == null)
			return s;
		s = backupset.getName3();
		// A null or empty name falls back to the localized BACKUP_SET label plus the id, e.g.
		// "label (ID : 123)".
		if(s == null || "".equals(s))
			s = (new StringBuffer()).append(UIResources.UI.getString("BACKUP_SET")).append(" (ID : ").append(backupset.getSessionId()).append(")").toString();
		return s;
	}

	public static final int getBackupSetStatus(BackupSet backupset, String s)
	{
		if(backupset == null || s == null || "".equals(s))
			return 0;
		else
			return statusOf(backupset.isPartiallySelected(s), backupset.isSelected(s));
	}

	/**
	 * Neither flag gives 0, selected only gives 1, partially selected only gives 2, and both give
	 * 3.
	 */
	private static final int statusOf(boolean flag, boolean flag1)
	{
		return !flag ? !flag1 ? 0 : 1 : !flag1 ? 2 : 3;
	}

	public static final ArrayList listBackupSetsWithDates()
	{
		ArrayList arraylist = new ArrayList();
		// With no current client config, or with no sets, the result is an empty list rather than
		// null.
		ObcConfig obcconfig = ClientContext.getCurrent();
		if(obcconfig == null)
			return arraylist;
		ArrayList arraylist1 = getBackupSets();
		if(arraylist1 == null || arraylist1.size() <= 0)
			return arraylist;
		for(int i = 0; i < arraylist1.size(); i++)
		{
			Object obj = arraylist1.get(i);
			if(!(obj instanceof BackupSet))
				continue;
			BackupSet backupset = (BackupSet)obj;
			String s = backupset.getSessionId();
			List list = BackupJobLogger.listBackupLogs(s, obcconfig);
			if(list == null || list.size() <= 0)
				continue;
			// After the ascending sort the loop walks from the end, so the first entry that parses
			// as yyyy-MM-dd-HH-mm-ss is the newest dated log. A set with no such log adds nothing.
			Collections.sort(list);
			for(int j = list.size() - 1; j >= 0; j--)
			{
				String s1 = list.get(j).toString();
				if(DateUtil.parseDate(s1, "yyyy-MM-dd-HH-mm-ss") != null)
				{
					ScheduleTypeItem scheduletypeitem = new ScheduleTypeItem(s, s1);
					arraylist.add(scheduletypeitem);
					break;
				}
			}

		}

		Collections.sort(arraylist, new ReverseCaseInsensitiveComparator2());
		return arraylist;
	}

	/**
	 * Unknown types, and null, come back unchanged instead of as a localized label.
	 */
	public static final String getBackupSetTypeName(String s)
	{
		if("FILE".equals(s))
			return UIResources.UI.getString("BSETTYPE_FILE");
		if("Lotus Domino".equals(s))
			return UIResources.UI.getString("BSETTYPE_LOTUS_DOMINO");
		if("Lotus Notes".equals(s))
			return UIResources.UI.getString("BSETTYPE_LOTUS_NOTES");
		if("Microsoft Exchange Server".equals(s))
			return UIResources.UI.getString("BSETTYPE_MSEX");
		if("Microsoft Exchange Mail".equals(s))
			return UIResources.UI.getString("BSETTYPE_MSEX_MAIL");
		if("Microsoft Exchange Mail (MAPI)".equals(s))
			return UIResources.UI.getString("BSETTYPE_MSEX_MAPIMAIL");
		if("Microsoft SQL Server".equals(s))
			return UIResources.UI.getString("BSETTYPE_MSSQL");
		if("MySQL".equals(s))
			return UIResources.UI.getString("BSETTYPE_MYSQL");
		if("Oracle Database Server".equals(s))
			return UIResources.UI.getString("BSETTYPE_ORACLE");
		if("System State".equals(s))
			return UIResources.UI.getString("BSETTYPE_SYSTATE");
		if("ShadowProtect Bare Metal".equals(s))
			return UIResources.UI.getString("BSETTYPE_SHADOW_PROTECT");
		if("Microsoft Windows System Backup".equals(s))
			return UIResources.UI.getString("BSETTYPE_MSWIN_SYSTEM");
		else
			return s;
	}
}
