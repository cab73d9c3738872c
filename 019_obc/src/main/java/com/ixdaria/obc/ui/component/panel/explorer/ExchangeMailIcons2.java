/*
 * Maps Exchange folder and message class strings to tree icons. Every icon is built once when the
 * class initializes, mostly from GIF resources that are found through this class's own Class
 * object. The e-mail icon and the fallback message icon come from IconFactory instead. getIcon
 * uses its flag to pick folder matching or message matching. It then tests the class string
 * against fixed names and prefixes in order, so the first match wins and anything unmatched gets a
 * default.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeMailIcons2
{
    /**
     * Folder icons, used when getIcon's flag is true. defaultFIcon is the fallback for folder
     * classes that match no prefix.
     */
    protected static final Icon defaultFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_default.gif"));
    protected static final Icon serverFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_Server.gif"));
    protected static final Icon privateFoldersFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_MailboxStore.gif"));
    protected static final Icon publicFoldersFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_PublicFolderStore.gif"));
    protected static final Icon mailboxFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_Mailbox.gif"));
    protected static final Icon calendarFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fCalendar.gif"));
    protected static final Icon contactsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fContacts.gif"));
    protected static final Icon deletedItemsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fDeletedItems.gif"));
    protected static final Icon draftsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fDrafts.gif"));
    protected static final Icon inboxFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fInbox.gif"));
    protected static final Icon journalFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fJournal.gif"));
    protected static final Icon junkEmailFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fJunkE-mail.gif"));
    protected static final Icon notesFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fNotes.gif"));
    protected static final Icon outboxFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fOutbox.gif"));
    protected static final Icon sentItemsFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fSentItems.gif"));
    protected static final Icon tasksFIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_fTasks.gif"));
    /**
     * Message icons, used when the flag is false.
     */
    protected static final Icon calendarMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mAppointment.gif"));
    protected static final Icon contactMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mContact.gif"));
    /**
     * Unlike the other icons, this one is taken from IconFactory by file name rather than loaded
     * from an image resource.
     */
    protected static final Icon emailMIcon = IconFactory.getFileIcon("email.eml");
    protected static final Icon journalMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mJournal.gif"));
    protected static final Icon noteMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mNote.gif"));
    protected static final Icon postMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mPost.gif"));
    protected static final Icon taskMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mTask.gif"));
    protected static final Icon taskRequestMIcon = new ImageIcon(loadClass("com.ixdaria.obc.ui.component.panel.explorer.ExchangeMailIcons2").getResource("/images/node_exm_mTaskRequest.gif"));
    /**
     * Fallback for null or empty class strings and for message classes that match nothing.
     */
    protected static final Icon defaultMIcon = IconFactory.FILE_ICON;

    /**
     * Returns the icon for an entry whose class is s. The flag selects folder matching (true) or
     * message matching (false), and s1 is a file name that is read only for IPM.Document messages.
     * The prefix tests use startsWith, so suffixed classes also match: IPF.Contact.Custom gets
     * contactsFIcon and IPM.Note.SMIME gets emailMIcon.
     */
    public static Icon getIcon(boolean flag, String s, String s1)
    {
        // This check runs before the flag is read, so a null or empty class yields the message
        // fallback even for folders.
        if (s == null || "".equals(s))
        {
            return defaultMIcon;
        }
        if (flag)
        {
            // These four types are compared for exact equality, not by prefix.
            if ("SERVER_TYPE".equals(s))
            {
                return serverFIcon;
            }
            if ("PRIVATE_STORE_TYPE".equals(s))
            {
                return privateFoldersFIcon;
            }
            if ("PUBLIC_STORE_TYPE".equals(s))
            {
                return publicFoldersFIcon;
            }
            if ("USER_TYPE".equals(s))
            {
                return mailboxFIcon;
            }
            if (s.startsWith("IPF.Appointment"))
            {
                return calendarFIcon;
            }
            if (s.startsWith("IPF.Contact"))
            {
                return contactsFIcon;
            }
            if (s.startsWith("IPF.DeletedItems"))
            {
                return deletedItemsFIcon;
            }
            if (s.startsWith("IPF.Drafts"))
            {
                return draftsFIcon;
            }
            if (s.startsWith("IPF.Inbox"))
            {
                return inboxFIcon;
            }
            if (s.startsWith("IPF.Journal"))
            {
                return journalFIcon;
            }
            if (s.startsWith("IPF.JunkEmail"))
            {
                return junkEmailFIcon;
            }
            if (s.startsWith("IPF.Outbox"))
            {
                return outboxFIcon;
            }
            if (s.startsWith("IPF.SentItems"))
            {
                return sentItemsFIcon;
            }
            if (s.startsWith("IPF.StickyNote"))
            {
                return notesFIcon;
            }
            // A folder class that matches none of the prefixes, such as IPF.Note, falls through to
            // defaultFIcon.
            if (s.startsWith("IPF.Task"))
            {
                return tasksFIcon;
            }
            else
            {
                return defaultFIcon;
            }
        }
        // Message branch, reached only when the flag is false and s is non-empty.
        if (s.startsWith("IPM.Activity"))
        {
            return journalMIcon;
        }
        // Meeting requests share the appointment icon.
        if (s.startsWith("IPM.Appointment") || s.startsWith("IPM.Schedule.Meeting.Request"))
        {
            return calendarMIcon;
        }
        if (s.startsWith("IPM.Contact"))
        {
            return contactMIcon;
        }
        // Document items get the icon for their file name from IconFactory. Without a file name
        // they fall back to defaultMIcon.
        if (s.startsWith("IPM.Document"))
        {
            if (s1 == null || "".equals(s1))
            {
                return defaultMIcon;
            }
            else
            {
                return IconFactory.getFileIcon(s1);
            }
        }
        if (s.startsWith("IPM.Note"))
        {
            return emailMIcon;
        }
        if (s.startsWith("IPM.Post"))
        {
            return postMIcon;
        }
        // IPM.StickyNote does not start with IPM.Note, so the earlier Note test does not capture
        // it.
        if (s.startsWith("IPM.StickyNote"))
        {
            return noteMIcon;
        }
        // This test must stay ahead of the IPM.Task test, because IPM.TaskRequest.Accept also
        // starts with IPM.Task and would otherwise get taskMIcon.
        if (s.startsWith("IPM.TaskRequest"))
        {
            return taskRequestMIcon;
        }
        if (s.startsWith("IPM.Task"))
        {
            return taskMIcon;
        }
        else
        {
            return defaultMIcon;
        }
    }

    /**
     * Looks up a class by name; the field initializers use it to reach this class's resources. A
     * missing class becomes a NoClassDefFoundError with the original exception as its cause.
     */
    static Class loadClass(String s)
    {
        Class class1;
        try
        {
            class1 = Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
        return class1;
    }
}
