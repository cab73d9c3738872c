/*
 * Chooses icons for Exchange tree nodes. getIcon first tries the named-icon lookup by title and
 * type, and only when that returns null does it fall back to getTypeIcon. getTypeIcon branches on
 * folder versus item and matches the type string either exactly or by prefix. Most icons are
 * static finals loaded once from classpath images when the class initialises. Email icons,
 * document icons and the default come from IconFactory instead.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeTreeIcons extends ExplorerTreeNodeBase
{
	// Versions 6.0, 6.5 and 8 get the 2007 icon, all others the 2010 icon
	public static Icon getExchangeIcon(String ver) {
		// A null or any other version string matches none of the three values and gets the 2010
		// icon.
		if ("6.0".equals(ver) || "6.5".equals(ver) || "8".equals(ver)) {
			return msEx2007Icon;
		} else {
			return msEx2010Icon;
		}
	}
	
	public static Icon getIcon(String title, String type, boolean isFolder, String ext)
	{
		Icon i = getNamedIcon(title, type);
		if (i != null) {
			return i;
		} else {
			return getTypeIcon(isFolder, type, ext);
		}
	}
	
	public static Icon getTypeIcon(boolean isFolder, String type, String ext)
	{
		// An empty or null type yields the default message icon, even when isFolder is true.
		if (type == null || "".equals(type)) {
			return defaultMIcon;
		}
		
		if (isFolder) {
			if ("SERVER_TYPE".equals(type)) {
				return svrIcon;
			}
			
			// Store and user constants must match exactly, while IPF folder classes match by
			// prefix. A subclass such as "IPF.Contact.X" therefore shares its parent's icon.
			if ("PRIVATE_STORE_TYPE".equals(type)) {
				return privateFoldersFIcon;
			} else if ("PUBLIC_STORE_TYPE".equals(type)) {
				return publicFoldersFIcon;
			} else if ("USER_TYPE".equals(type)) {
				return mailboxFIcon;
			} else if (type.startsWith("IPF.Appointment")) {
				return calendarFIcon;
			} else if (type.startsWith("IPF.Contact")) {
				return contactsFIcon;
			} else if (type.startsWith("IPF.DeletedItems")) {
				return deletedItemsFIcon;
			} else if (type.startsWith("IPF.Drafts")) {
				return draftsFIcon;
			} else if (type.startsWith("IPF.Inbox")) {
				return inboxFIcon;
			} else if (type.startsWith("IPF.Journal")) {
				return journalFIcon;
			} else if (type.startsWith("IPF.JunkEmail")) {
				return junkEmailFIcon;
			} else if (type.startsWith("IPF.Outbox")) {
				return outboxFIcon;
			} else if (type.startsWith("IPF.SentItems")) {
				return sentItemsFIcon;
			} else if (type.startsWith("IPF.StickyNote")) {
				return notesFIcon;
			} else if (type.startsWith("IPF.Task")) {
				return tasksFIcon;
			} else {
				return defaultFIcon;
			} 
		} else {
			// Order matters in this chain: IPM.TaskRequest is tested before IPM.Task because
			// "IPM.TaskRequest" also starts with "IPM.Task". Reversing them would give every task
			// request the plain task icon.
			if (type.startsWith("IPM.Activity")) {
				return journalMIcon;
			} else if (type.startsWith("IPM.Appointment") || type.startsWith("IPM.Schedule.Meeting.Request")) {
				return calendarMIcon;
			} else if (type.startsWith("IPM.Contact")) {
				return contactMIcon;
			} else if (type.startsWith("IPM.Document")) {
				// Documents take IconFactory's icon for their file extension; without an extension
				// they get the generic file icon.
				if (ext == null || "".equals(ext)) {
					return defaultMIcon;
				} else {
					return IconFactory.getFileIcon(ext);
				}
			} else if (type.startsWith("IPM.Note")) {
				return emailMIcon;
			} else if (type.startsWith("IPM.Post")) {
				return postMIcon;
			} else if (type.startsWith("IPM.StickyNote")) {
				return noteMIcon;
			} else if (type.startsWith("IPM.TaskRequest")) {
				return taskRequestMIcon;
			} else if (type.startsWith("IPM.Task")) {
				return taskMIcon;
			} else {
				return defaultMIcon;
			} 	
		}
	}
    
    /**
     * Each image is looked up with a path from the classpath root, relative to this class's
     * loader, during class initialisation.
     */
    protected static final Icon defaultFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_default.gif"));
	protected static final Icon privateFoldersFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_MailboxStore.gif"));
	protected static final Icon publicFoldersFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_PublicFolderStore.gif"));
	protected static final Icon mailboxFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_Mailbox.gif"));
	protected static final Icon calendarFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fCalendar.gif"));
	protected static final Icon contactsFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fContacts.gif"));
	protected static final Icon deletedItemsFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fDeletedItems.gif"));
	protected static final Icon draftsFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fDrafts.gif"));
	protected static final Icon inboxFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fInbox.gif"));
	protected static final Icon journalFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fJournal.gif"));
	protected static final Icon junkEmailFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fJunkE-mail.gif"));
	protected static final Icon notesFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fNotes.gif"));
	protected static final Icon outboxFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fOutbox.gif"));
	protected static final Icon sentItemsFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fSentItems.gif"));
	protected static final Icon tasksFIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_fTasks.gif"));
    
	/** Message icons **/
	protected static final Icon calendarMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mAppointment.gif"));
    protected static final Icon contactMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mContact.gif"));
	/**
	 * The email icon is whatever IconFactory returns for a ".eml" file name, not a bundled image.
	 */
	protected static final Icon emailMIcon = IconFactory.getFileIcon("email.eml" );
	protected static final Icon journalMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mJournal.gif"));
	protected static final Icon noteMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mNote.gif"));
	protected static final Icon postMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mPost.gif"));
    protected static final Icon taskMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mTask.gif"));
	protected static final Icon taskRequestMIcon = new ImageIcon(ExchangeTreeIcons.class.getResource("/images/node_exm_mTaskRequest.gif"));
	/**
	 * This generic file icon is the fallback for an empty type, unknown IPM classes and documents
	 * with no extension.
	 */
	protected static final Icon defaultMIcon = IconFactory.FILE_ICON;
}
