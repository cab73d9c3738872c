/*
 * Shared constants for the MAPI node classes: store names and separators for building node paths,
 * type tags for server and store nodes, numeric sub-types for note folders, and folder-class and
 * message-class strings. MAPINodes implements this interface and MAPIMessageNode imports it
 * statically, so both use the names unqualified.
 */
package com.ixdaria.afc.microsoft;

/**
 * An interface that contains constants for use with the MAPI library.
 */
public interface MAPIConstants
{
	/** MAPI Constants */

	String PRIVATE_STORE_PREFIX = "@"+"PR_IPM_SUBTREE_ENTRYID";
	/**
	 * removePrefixToPath compares both prefixes with the second backslash-separated segment of an
	 * incoming path and replaces a match with the store names below.
	 */
	String PUBLIC_STORE_PREFIX = "IPM_SUBTREE";

	String PRIVATE_STORE = "Mailbox Store";
	String PUBLIC_STORE = "Public Folder Store";

	String MAPI_SEPARATOR = "\\";
	char MAPI_CHAR_SEPARATOR = '\\';

	String LDAP_SEPARATOR = "/";

	String MSG_EXT = ".msg";

	String PRIVATE_STORE_TYPE = "PRIVATE_STORE_TYPE";
	String PUBLIC_STORE_TYPE = "PUBLIC_STORE_TYPE";
	String SERVER_TYPE = "SERVER_TYPE";
	String USER_TYPE = "USER_TYPE";

	// PR_IPM_XXX Folder Type
	int FOLDER_IPF_NOTES_TYPE = 0;

	/**
	 * The folder sub-types run 0 through 6 in declaration order, and MAPIMessageNode.getType uses
	 * them as switch labels, so each must stay a distinct constant.
	 */
	int INBOX_IPF_NOTES_TYPE = FOLDER_IPF_NOTES_TYPE + 1;

	int OUTBOX_IPF_NOTES_TYPE = INBOX_IPF_NOTES_TYPE + 1;

	int SENT_ITEMS_IPF_NOTES_TYPE = OUTBOX_IPF_NOTES_TYPE + 1;

	int DELETED_ITEMS_IPF_NOTES_TYPE = SENT_ITEMS_IPF_NOTES_TYPE + 1;
	
	int JUNK_ITEMS_IPF_NOTES_TYPE = DELETED_ITEMS_IPF_NOTES_TYPE + 1;

	int DRAFT_ITEMS_IPF_NOTES_TYPE = JUNK_ITEMS_IPF_NOTES_TYPE + 1;

	// PR_CONTAINER_CLASS Type
	
	String IPF_INBOX_TYPE = "IPF.Inbox";

	String IPF_OUTBOX_TYPE = "IPF.Outbox";

	String IPF_SENTITEMS_TYPE = "IPF.SentItems";

	String IPF_DELETEDITEMS_TYPE = "IPF.DeletedItems";

	String IPF_DRAFTS_TYPE = "IPF.Drafts";
	
	String IPF_JUNKEMAIL_TYPE = "IPF.JunkEmail";

	String IPF_NOTE_TYPE = "IPF.Note";

	String IPF_APPOINTMENT_TYPE = "IPF.Appointment";

	String IPF_CONTACT_TYPE = "IPF.Contact";

	String IPF_JOURNAL_TYPE = "IPF.Journal";

	String IPF_TASK_TYPE = "IPF.Task";

	String IPF_STICKYNOTE_TYPE = "IPF.StickyNote";
	
	// PR_MESSAGE_CLASS Type

	String IPM_NOTE_TYPE = "IPM.Note"; // e-mail message

	String IPM_TASK_TYPE = "IPM.Task";

	String IPM_STICKYNOTE_TYPE = "IPM.StickyNote";

	String IPM_CONTACT_TYPE = "IPM.Contact"; // contact

	String IPM_APPOINTMENT_TYPE = "IPM.Appointment"; // calendar
	
	String IPM_POST_TYPE = "IPM.Post";

	String IPM_DISTLIST_TYPE = "IPM.DistList"; // distribution list

	String IPM_ACTIVITY_TYPE = "IPM.Activity"; // journal

	String IPM_DOCUMENT_TYPE = "IPM.Document";
	
	String IPM_SCHEDULE_MEETING_REQUEST_TYPE = "IPM.Schedule.Meeting.Request";
	
	String IPM_TASKREQUEST_TYPE = "IPM.TaskRequest";

	String MAPI_DEBUG_PROPERTY = "com.ixdaria.afc.microsoft.mapi.debug";

	/**
	 * Read once, when the interface is initialized; only the value "true" in any letter case turns
	 * it on.
	 */
	boolean DEBUG = "true".equalsIgnoreCase(System.getProperty(MAPI_DEBUG_PROPERTY));

}
