/*
 * Supplies the icons for mail store tree nodes as static constants, most of them ImageIcons built
 * from classpath image resources found through the Class held in loaderClass. The first
 * initializer to run resolves loaderClass with loadClass, and every later initializer reuses the
 * stored value. getNodeIcon chooses among the constants. With the folder flag set, it matches
 * exact store and server type names and then IPF.-prefixed folder classes. Otherwise it matches
 * IPM.-prefixed item classes. Each branch falls back to a default icon. No instance state exists;
 * every call reads only the static constants.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons for mail store tree nodes: folder icons (FIcon) and item icons (MIcon).
 */
public class ExchangeMailIcons
{
    /**
     * Default folder icons
     */
    protected static final Icon defaultFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_default.gif"));

    /**
     * Folder icons for Server Nodes
     */
    protected static final Icon serverFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_Server.gif"));

    /**
     * Folder icon for Private Folders Stores
     */
    protected static final Icon privateFoldersFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_MailboxStore.gif"));

    /**
     * Folder icon for Public Folders Stores
     */
    protected static final Icon publicFoldersFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_PublicFolderStore.gif"));

    /**
     * Folder icon for User Mailboxes
     */
    protected static final Icon mailboxFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_Mailbox.gif"));

    /**
     * Folder icon for Calendar folders
     */
    protected static final Icon calendarFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fCalendar.gif"));

    /**
     * Folder icon for Contacts folders
     */
    protected static final Icon contactsFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fContacts.gif"));

    /**
     * Folder icon for Deleted items folders
     */
    protected static final Icon deletedItemsFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fDeletedItems.gif"));

    /**
     * Folder icon for Drafts folders
     */
    protected static final Icon draftsFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fDrafts.gif"));

    /**
     * Folder icon for Inbox folders
     */
    protected static final Icon inboxFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fInbox.gif"));

    /**
     * Folder icon for Journal folders
     */
    protected static final Icon journalFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fJournal.gif"));

    /**
     * Folder icon for Junk E-mail folders
     */
    protected static final Icon junkEmailFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fJunkE-mail.gif"));

    /**
     * Folder icon for Notes folders
     */
    protected static final Icon notesFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fNotes.gif"));

    /**
     * Folder icon for Outbox folders
     */
    protected static final Icon outboxFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fOutbox.gif"));

    /**
     * Folder icon for Sent items folders
     */
    protected static final Icon sentItemsFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fSentItems.gif"));

    /**
     * Folder icon for Tasks folders
     */
    protected static final Icon tasksFIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_fTasks.gif"));

    /**
     * Message icon for Calendar messages
     */
    protected static final Icon calendarMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mAppointment.gif"));

    /**
     * Message icon for Contacts messages
     */
    protected static final Icon contactMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mContact.gif"));

    /**
     * Message icon for E-mail messages
     */
    protected static final Icon emailMIcon = IconFactory.getFileIcon("email.eml");

    /**
     * Message icon for Journal messages
     */
    protected static final Icon journalMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mJournal.gif"));

    /**
     * Message icon for Notes messages
     */
    protected static final Icon noteMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mNote.gif"));

    /**
     * Message icon for Post messages
     */
    protected static final Icon postMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mPost.gif"));

    /**
     * Message icon for Task messages
     */
    protected static final Icon taskMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mTask.gif"));

    /**
     * Message icon for Task Request messages
     */
    protected static final Icon taskRequestMIcon = new ImageIcon((ExchangeMailIcons.loaderClass == null ? (ExchangeMailIcons.loaderClass = loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons")) : ExchangeMailIcons.loaderClass).getResource("/images/node_exm_mTaskRequest.gif"));

    /**
     * Default message icon
     */
    protected static final Icon defaultMIcon = IconFactory.FILE_ICON;

    /**
     * Returns the icon for a node of the given type.
     *
     * @param p_fI true for a folder node, false for an item node
     * @param p_value1 the node type or message class
     * @param p_value2 file name used for the icon of document items
     * @return the icon for the node
     */
    public static Icon getNodeIcon(boolean p_fI, String p_value1, String p_value2)
    {
        // A null or empty type skips both branches and yields the default item icon, even when the
        // folder flag is set. So defaultFIcon is returned only for a non-empty folder type that
        // matches nothing below.
        if (p_value1 != null && !"".equals(p_value1)) {
            if (p_fI) {
                // The four server and store types are compared for exact equality, while the IPF.
                // folder classes after them are tested with startsWith.
                if ("SERVER_TYPE".equals(p_value1)) {
                    return serverFIcon;
                }
                else if ("PRIVATE_STORE_TYPE".equals(p_value1)) {
                    return privateFoldersFIcon;
                }
                else if ("PUBLIC_STORE_TYPE".equals(p_value1)) {
                    return publicFoldersFIcon;
                }
                else if ("USER_TYPE".equals(p_value1)) {
                    return mailboxFIcon;
                }
                else if (p_value1.startsWith("IPF.Appointment")) {
                    // Prefix test: a class such as IPF.Appointment.Custom still gets the calendar
                    // folder icon, and only the first matching prefix in this chain counts.
                    return calendarFIcon;
                }
                else if (p_value1.startsWith("IPF.Contact")) {
                    return contactsFIcon;
                }
                else if (p_value1.startsWith("IPF.DeletedItems")) {
                    return deletedItemsFIcon;
                }
                else if (p_value1.startsWith("IPF.Drafts")) {
                    return draftsFIcon;
                }
                else if (p_value1.startsWith("IPF.Inbox")) {
                    return inboxFIcon;
                }
                else if (p_value1.startsWith("IPF.Journal")) {
                    return journalFIcon;
                }
                else if (p_value1.startsWith("IPF.JunkEmail")) {
                    return junkEmailFIcon;
                }
                else if (p_value1.startsWith("IPF.Outbox")) {
                    return outboxFIcon;
                }
                else if (p_value1.startsWith("IPF.SentItems")) {
                    return sentItemsFIcon;
                }
                else if (p_value1.startsWith("IPF.StickyNote")) {
                    // IPF.StickyNote folders map to the notes folder icon; the folder branch has
                    // no IPF.Note test, so a plain IPF.Note folder falls through to defaultFIcon.
                    return notesFIcon;
                }
                else if (p_value1.startsWith("IPF.Task")) {
                    return tasksFIcon;
                }
                else {
                    // Any other non-empty folder type, whether an unrecognized IPF. class or a
                    // name outside this set, lands here.
                    return defaultFIcon;
                }
            }
            else {
                // Item branch: message classes are matched by prefix in a fixed order, and the
                // first hit wins.
                if (p_value1.startsWith("IPM.Activity")) {
                    return journalMIcon;
                }
                else if (p_value1.startsWith("IPM.Appointment") ||
                         p_value1.startsWith("IPM.Schedule.Meeting.Request")) {
                    // Meeting requests share the appointment icon; other IPM.Schedule.Meeting
                    // classes, for example IPM.Schedule.Meeting.Canceled, match no prefix here and
                    // get defaultMIcon.
                    return calendarMIcon;
                }
                else if (p_value1.startsWith("IPM.Contact")) {
                    return contactMIcon;
                }
                else if (p_value1.startsWith("IPM.Document")) {
                    // Document items take their icon from the file name in p_value2; for example,
                    // report.pdf is handed to IconFactory.getFileIcon. Without a name they fall
                    // back to defaultMIcon. p_value2 is read in no other case.
                    if (p_value2 != null && !"".equals(p_value2)) {
                        return IconFactory.getFileIcon(p_value2);
                    }
                    else {
                        return defaultMIcon;
                    }
                }
                else if (p_value1.startsWith("IPM.Note")) {
                    // emailMIcon is itself built by IconFactory.getFileIcon from a .eml name, so
                    // ordinary mail items share the icon of that file type.
                    return emailMIcon;
                }
                else if (p_value1.startsWith("IPM.Post")) {
                    return postMIcon;
                }
                else if (p_value1.startsWith("IPM.StickyNote")) {
                    // IPM.StickyNote does not start with IPM.Note, so sticky notes are not caught
                    // by the email test above and reach this check.
                    return noteMIcon;
                }
                else if (p_value1.startsWith("IPM.TaskRequest")) {
                    // IPM.TaskRequest must be tested before IPM.Task: every IPM.TaskRequest string
                    // also starts with IPM.Task, so swapping these two checks would give task
                    // requests the plain task icon.
                    return taskRequestMIcon;
                }
                else if (p_value1.startsWith("IPM.Task")) {
                    return taskMIcon;
                }
                else {
                    // Unknown item classes, including any without the IPM. prefix, get the generic
                    // file icon.
                    return  defaultMIcon;
                }
            }
        }
        else {
            // Reached only for a null or empty type, whatever the folder flag.
            return defaultMIcon;
        }
    }


	    /**
	     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	     * 
	     * @param s String
	     * @return Class
	     */
	    static Class loadClass(String s)
	    {
	        // Class.forName(String) resolves the name through the class loader that defined this
	        // class. The absolute /images/ resource paths used by the initializers are then looked
	        // up through the returned Class.
	        try
	        {
	            // Called while ExchangeMailIcons itself is being initialized. Class.forName on a
	            // class the same thread is already initializing returns it without running the
	            // initializers again.
	            return Class.forName(s);
	        }
	        catch (ClassNotFoundException classnotfoundexception)
	        {
	            // Static field initializers cannot throw checked exceptions, so the
	            // ClassNotFoundException is rethrown as an Error with the original kept as its
	            // cause. The cast is needed because initCause returns Throwable.
	            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
	        }
	    }
	// Class whose resources hold the icon images; resolved on first use.
	static Class loaderClass;

}
