/*
 * Chooses icons for Exchange mail restore trees, covering stores, mailboxes, mail folders and
 * single items as well as the inherited database-level types. getMailIcon asks the inherited
 * getIconForType first. Only when that yields null does it fall back to getMailItemIcon, which
 * splits on whether the node is a folder and then matches the type string by prefix. Unmatched
 * input in getMailItemIcon ends at defaultFIcon or defaultMIcon rather than at a null return.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeMailIcons extends ExchangeIcons
{
    /**
     * This group, through tasksFIcon, holds the icons getMailItemIcon returns for folder nodes.
     */
    protected static final Icon defaultFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_default.gif"));
    protected static final Icon privateFoldersFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_MailboxStore.gif"));
    protected static final Icon publicFoldersFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_PublicFolderStore.gif"));
    protected static final Icon mailboxFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_Mailbox.gif"));

    protected static final Icon calendarFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fCalendar.gif"));
    protected static final Icon contactsFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fContacts.gif"));
    protected static final Icon deletedItemsFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fDeletedItems.gif"));
    protected static final Icon draftsFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fDrafts.gif"));
    protected static final Icon inboxFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fInbox.gif"));
    protected static final Icon journalFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fJournal.gif"));
    protected static final Icon junkEmailFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fJunkE-mail.gif"));
    protected static final Icon notesFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fNotes.gif"));
    protected static final Icon outboxFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fOutbox.gif"));
    protected static final Icon sentItemsFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fSentItems.gif"));
    protected static final Icon tasksFIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_fTasks.gif"));

    /**
     * This group holds the icons returned for non-folder items; emailMIcon and defaultMIcon come
     * from IconFactory instead of this class's images.
     */
    protected static final Icon calendarMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mAppointment.gif"));
    protected static final Icon contactMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mContact.gif"));
    protected static final Icon emailMIcon = IconFactory.getFileIcon("email.eml");
    protected static final Icon journalMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mJournal.gif"));
    protected static final Icon noteMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mNote.gif"));
    protected static final Icon postMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mPost.gif"));
    protected static final Icon taskMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mTask.gif"));
    protected static final Icon taskRequestMIcon = new ImageIcon(ExchangeMailIcons.class.getResource("/images/node_exm_mTaskRequest.gif"));
    protected static final Icon defaultMIcon = IconFactory.FILE_ICON;

    /**
     * This static method hides ExchangeIcons.getRootIconForVersion and keeps the same version
     * rule, so a call through either class gives the same icon.
     */
    public static Icon getRootIconForVersion(String exchVersion)
    {
        // Display different icons for Exchange Server versions
        if ("6.0".equals(exchVersion) || "6.5".equals(exchVersion) || "8".equals(exchVersion))
        {
            return msEx2007Icon;
        }
        else
        {
            return msEx2010Icon;
        }
    }

    /**
     * Example: a folder with type "IPF.Inbox" is unknown to getIconForType, which returns null, so
     * its inbox folder icon comes from getMailItemIcon. A "DAG_TYPE" node gets dagIcon and never
     * reaches the second lookup.
     */
    public static Icon getMailIcon(String exchVersion, String nodeType, boolean isFolder, String extraInfo)
    {
        Icon icon = getIconForType(exchVersion, nodeType);
        if (icon != null)
        {
            return icon;
        }
        return getMailItemIcon(isFolder, nodeType, extraInfo);
    }

    public static Icon getMailItemIcon(boolean isFolder, String nodeType, String extraInfo)
    {
        // A missing or empty type gives the generic file icon, even when isFolder is true.
        if (nodeType == null || "".equals(nodeType))
        {
            return defaultMIcon;
        }

        if (isFolder)
        {
            // getMailIcon already maps SERVER_TYPE to the same svrIcon through getIconForType, so
            // this branch matters only when getMailItemIcon is called directly.
            if ("SERVER_TYPE".equals(nodeType))
            {
                return svrIcon;
            }
            else if ("PRIVATE_STORE_TYPE".equals(nodeType))
            {
                return privateFoldersFIcon;
            }
            else if ("PUBLIC_STORE_TYPE".equals(nodeType))
            {
                return publicFoldersFIcon;
            }
            else if ("USER_TYPE".equals(nodeType))
            {
                return mailboxFIcon;
            }
            else if (nodeType.startsWith("IPF.Appointment"))
            {
                return calendarFIcon;
            }
            else if (nodeType.startsWith("IPF.Contact"))
            {
                return contactsFIcon;
            }
            else if (nodeType.startsWith("IPF.DeletedItems"))
            {
                return deletedItemsFIcon;
            }
            else if (nodeType.startsWith("IPF.Drafts"))
            {
                return draftsFIcon;
            }
            else if (nodeType.startsWith("IPF.Inbox"))
            {
                return inboxFIcon;
            }
            else if (nodeType.startsWith("IPF.Journal"))
            {
                return journalFIcon;
            }
            else if (nodeType.startsWith("IPF.JunkEmail"))
            {
                return junkEmailFIcon;
            }
            else if (nodeType.startsWith("IPF.Outbox"))
            {
                return outboxFIcon;
            }
            else if (nodeType.startsWith("IPF.SentItems"))
            {
                return sentItemsFIcon;
            }
            else if (nodeType.startsWith("IPF.StickyNote"))
            {
                return notesFIcon;
            }
            else if (nodeType.startsWith("IPF.Task"))
            {
                return tasksFIcon;
            }

            return defaultFIcon;
        }
        else
        {
            // Item message classes are also matched by prefix, so "IPM.Note.SMIME" still gets
            // emailMIcon.
            if (nodeType.startsWith("IPM.Activity"))
            {
                return journalMIcon;
            }
            else if (nodeType.startsWith("IPM.Appointment") || nodeType.startsWith("IPM.Schedule.Meeting.Request"))
            {
                // Meeting requests share the appointment icon.
                return calendarMIcon;
            }
            else if (nodeType.startsWith("IPM.Contact"))
            {
                return contactMIcon;
            }
            else if (nodeType.startsWith("IPM.Document"))
            {
                // For documents the extra info is handed to IconFactory.getFileIcon, the same call
                // that builds emailMIcon from a file name. Without that info the generic file icon
                // is used.
                if (extraInfo == null || "".equals(extraInfo))
                {
                    return defaultMIcon;
                }
                else
                {
                    return IconFactory.getFileIcon(extraInfo);
                }
            }
            else if (nodeType.startsWith("IPM.Note"))
            {
                return emailMIcon;
            }
            else if (nodeType.startsWith("IPM.Post"))
            {
                return postMIcon;
            }
            else if (nodeType.startsWith("IPM.StickyNote"))
            {
                return noteMIcon;
            }
            else if (nodeType.startsWith("IPM.TaskRequest"))
            {
                return taskRequestMIcon;
            }
            else if (nodeType.startsWith("IPM.Task"))
            {
                return taskMIcon;
            }
            else
            {
                return defaultMIcon;
            }
        }
    }
}
