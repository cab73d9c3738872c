/*
 * Extends the Exchange type icons with icons for mailbox folders and the items inside them, and
 * picks one for a tree node from its type string. getNodeIcon first asks the inherited
 * getTypeIcon. Only when that finds nothing does it fall through to getItemIcon, which matches
 * IPF. prefixes for folders and IPM. prefixes for items. All icons are static and loaded once at
 * class initialization; two come from FileSystemIcons instead of bundled images.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.FileSystemIcons;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Adds folder (F) and message (M) icons on top of the type icons inherited from
 * ExchangeServerIcons.
 */
public class ExchangeTreeIcons extends ExchangeServerIcons
{
	protected static final Icon defaultFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_default.gif"));

	protected static final Icon privateFoldersFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_MailboxStore.gif"));
	protected static final Icon publicFoldersFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_PublicFolderStore.gif"));

	protected static final Icon mailboxFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_Mailbox.gif"));

	protected static final Icon calendarFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fCalendar.gif"));
	protected static final Icon contactsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fContacts.gif"));
	protected static final Icon deletedItemsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fDeletedItems.gif"));
	protected static final Icon draftsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fDrafts.gif"));
	protected static final Icon inboxFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fInbox.gif"));
	protected static final Icon journalFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fJournal.gif"));
	protected static final Icon junkEmailFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fJunkE-mail.gif"));
	protected static final Icon notesFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fNotes.gif"));
	protected static final Icon outboxFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fOutbox.gif"));
	protected static final Icon sentItemsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fSentItems.gif"));
	protected static final Icon tasksFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_fTasks.gif"));

	protected static final Icon calendarMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mAppointment.gif"));
	protected static final Icon contactMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mContact.gif"));
	/**
	 * The email icon is whatever FileSystemIcons returns for the sample name email.eml, not a
	 * bundled image, so it follows that library's lookup.
	 */
	protected static final Icon emailMIcon = FileSystemIcons.getIconForPath("email.eml");
	protected static final Icon journalMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mJournal.gif"));
	protected static final Icon noteMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mNote.gif"));
	protected static final Icon postMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mPost.gif"));
	protected static final Icon taskMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mTask.gif"));
	protected static final Icon taskRequestMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeTreeIcons").getResource("/images/node_exm_mTaskRequest.gif"));
	/**
	 * defaultMIcon is the fallback for every unmatched, null or empty item type and for documents
	 * without a name.
	 */
	protected static final Icon defaultMIcon = FileSystemIcons.FILE_ICON;

	/**
	 * Hides ExchangeServerIcons.getVersionIcon. ExchangeServerIcons.getTypeIcon keeps calling its
	 * own copy, so the two version lists must be changed together.
	 */
	public static Icon getVersionIcon(String sVersion_)
	{
		if ("6.0".equals(sVersion_) || "6.5".equals(sVersion_) || "8".equals(sVersion_))
			return msEx2007Icon;
		else
			return msEx2010Icon;
	}

	/**
	 * Order matters: a type known to getTypeIcon, such as SERVER_TYPE or DATABASE_TYPE, always
	 * wins, and the folder flag and item name are then ignored. Example: (v, "IPF.Inbox", true,
	 * null) gets null from getTypeIcon and then inboxFIcon from getItemIcon.
	 */
	public static Icon getNodeIcon(String sVersion_, String sDir_, boolean bIsFolder_, String sItem_)
	{
		Icon icon = getTypeIcon(sVersion_, sDir_);
		if (icon != null)
			return icon;

		return getItemIcon(bIsFolder_, sDir_, sItem_);
	}

	/**
	 * Folders and items are matched by prefix, so a suffixed class such as
	 * "IPF.Appointment.Birthday" still gets the calendar folder icon; unmatched folders get
	 * defaultFIcon and unmatched items defaultMIcon.
	 */
	public static Icon getItemIcon(boolean bIsFolder_, String sDir_, String sItem_)
	{
		// An empty or null type returns the item default even when bIsFolder_ is true.
		if (sDir_ == null || "".equals(sDir_))
			return defaultMIcon;
		else if (bIsFolder_)
		{
			// Through getNodeIcon this SERVER_TYPE branch is never reached, because getTypeIcon
			// already returns svrIcon for that type; it matters only for direct calls.
			if ("SERVER_TYPE".equals(sDir_))
				return svrIcon;
			else if ("PRIVATE_STORE_TYPE".equals(sDir_))
				return privateFoldersFIcon;
			else if ("PUBLIC_STORE_TYPE".equals(sDir_))
				return publicFoldersFIcon;
			else if ("USER_TYPE".equals(sDir_))
				return mailboxFIcon;
			else if (sDir_.startsWith("IPF.Appointment"))
				return calendarFIcon;
			else if (sDir_.startsWith("IPF.Contact"))
				return contactsFIcon;
			else if (sDir_.startsWith("IPF.DeletedItems"))
				return deletedItemsFIcon;
			else if (sDir_.startsWith("IPF.Drafts"))
				return draftsFIcon;
			else if (sDir_.startsWith("IPF.Inbox"))
				return inboxFIcon;
			else if (sDir_.startsWith("IPF.Journal"))
				return journalFIcon;
			else if (sDir_.startsWith("IPF.JunkEmail"))
				return junkEmailFIcon;
			else if (sDir_.startsWith("IPF.Outbox"))
				return outboxFIcon;
			else if (sDir_.startsWith("IPF.SentItems"))
				return sentItemsFIcon;
			else if (sDir_.startsWith("IPF.StickyNote"))
				return notesFIcon;
			else if (sDir_.startsWith("IPF.Task"))
				return tasksFIcon;
			else
				return defaultFIcon;
		}
		else
		{
			// Branch order matters for overlapping prefixes: "IPM.TaskRequest" must be tested
			// before "IPM.Task". Otherwise "IPM.TaskRequest.Accept" would start with "IPM.Task"
			// and get taskMIcon instead of taskRequestMIcon. Meeting requests share the
			// appointment icon.
			if (sDir_.startsWith("IPM.Activity"))
				return journalMIcon;
			else if (sDir_.startsWith("IPM.Appointment") || sDir_.startsWith("IPM.Schedule.Meeting.Request"))
				return calendarMIcon;
			else if (sDir_.startsWith("IPM.Contact"))
				return contactMIcon;
			else if (sDir_.startsWith("IPM.Document"))
			{
				// Attached documents take the icon FileSystemIcons gives for the item name, e.g.
				// "report.pdf"; without a name the generic file icon is used.
				if (sItem_ == null || "".equals(sItem_))
					return defaultMIcon;
				else
					return FileSystemIcons.getIconForPath(sItem_);
			}
			else if (sDir_.startsWith("IPM.Note"))
				return emailMIcon;
			else if (sDir_.startsWith("IPM.Post"))
				return postMIcon;
			else if (sDir_.startsWith("IPM.StickyNote"))
				return noteMIcon;
			else if (sDir_.startsWith("IPM.TaskRequest"))
				return taskRequestMIcon;
			else if (sDir_.startsWith("IPM.Task"))
				return taskMIcon;
			else
				return defaultMIcon;
		}
	}

	/**
	 * Duplicates and hides ExchangeServerIcons.loadClass but resolves this class's own name; a
	 * missing class surfaces as NoClassDefFoundError.
	 */
	static Class loadClass(String c)
	{
		try
		{
			try
			{
				return Class.forName(c);
			}
			catch(java.lang.ClassNotFoundException e)
			{
				throw new java.lang.NoClassDefFoundError().initCause(e);
			}
		}
		catch(Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Same generic cast as the parent: throws the given Throwable unchanged and never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T)x;
	}
}
