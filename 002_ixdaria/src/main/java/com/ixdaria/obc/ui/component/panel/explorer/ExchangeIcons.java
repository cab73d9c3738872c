/*
 * Chooses the tree icon for a folder or item in a mail store explorer from its class name string.
 * All icons are built once, when the class initializes, from GIF images on the classpath, except
 * the e-mail and default item icons, which come from IconFactory. getIconFor is the only method:
 * folders are matched first by four exact type names, then by IPF prefixes, and items by IPM
 * prefixes, each with its own fallback icon.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <b>Static repository for Icons</b>
 */

public class ExchangeIcons
{

   /**
    * Folder icons; each GIF path must resolve on the classpath when the class initializes. This
    * one is the fallback for folder names that match no rule.
    */
   protected static final Icon defaultFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_default.gif"));
   protected static final Icon serverFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_Server.gif"));
   protected static final Icon privateFoldersFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_MailboxStore.gif"));
   protected static final Icon publicFoldersFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_PublicFolderStore.gif"));
   protected static final Icon mailboxFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_Mailbox.gif"));
   protected static final Icon calendarFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fCalendar.gif"));
   protected static final Icon contactsFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fContacts.gif"));
   protected static final Icon deletedItemsFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fDeletedItems.gif"));
   protected static final Icon draftsFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fDrafts.gif"));
   protected static final Icon inboxFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fInbox.gif"));
   protected static final Icon journalFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fJournal.gif"));
   protected static final Icon junkEmailFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fJunkE-mail.gif"));
   protected static final Icon notesFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fNotes.gif"));
   protected static final Icon outboxFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fOutbox.gif"));
   protected static final Icon sentItemsFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fSentItems.gif"));
   protected static final Icon tasksFIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fTasks.gif"));

   /**
    * Item icons, used when getIconFor is called with isFolder false.
    */
   protected static final Icon calendarMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mAppointment.gif"));
   protected static final Icon contactMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mContact.gif"));
   /**
    * Taken from IconFactory by the file name email.eml instead of from a bundled image; used for
    * IPM.Note items.
    */
   protected static final Icon emailMIcon = IconFactory.getFileIcon("email.eml");
   protected static final Icon journalMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mJournal.gif"));
   protected static final Icon noteMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mNote.gif"));
   protected static final Icon postMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mPost.gif"));
   protected static final Icon taskMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mTask.gif"));
   protected static final Icon taskRequestMIcon = new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mTaskRequest.gif"));
   /**
    * Fallback for a null or empty class name, for items matching no prefix and for documents
    * without a message class.
    */
   protected static final Icon defaultMIcon = IconFactory.FILE_ICON;

   public static Icon getIconFor(boolean isFolder, String cName, String messageClass)
   {
      // Checked before isFolder, so an unnamed folder also gets the item fallback icon, not
      // defaultFIcon.
      if (cName == null || "".equals(cName))
         return (defaultMIcon);
      if (isFolder)
      {
         // The four exact type names are compared before the prefix tests; after that the first
         // matching prefix wins, so "IPF.Note" falls through every test and gets defaultFIcon.
         if ("SERVER_TYPE".equals(cName))
            return (serverFIcon);
         else if ("PRIVATE_STORE_TYPE".equals(cName))
            return (privateFoldersFIcon);
         else if ("PUBLIC_STORE_TYPE".equals(cName))
            return (publicFoldersFIcon);
         else if ("USER_TYPE".equals(cName))
            return (mailboxFIcon);
         else if (cName.startsWith("IPF.Appointment"))
            return (calendarFIcon);
         else if (cName.startsWith("IPF.Contact"))
            return (contactsFIcon);
         else if (cName.startsWith("IPF.DeletedItems"))
            return (deletedItemsFIcon);
         else if (cName.startsWith("IPF.Drafts"))
            return (draftsFIcon);
         else if (cName.startsWith("IPF.Inbox"))
            return (inboxFIcon);
         else if (cName.startsWith("IPF.Journal"))
            return (journalFIcon);
         else if (cName.startsWith("IPF.JunkEmail"))
            return (junkEmailFIcon);
         else if (cName.startsWith("IPF.Outbox"))
            return (outboxFIcon);
         else if (cName.startsWith("IPF.SentItems"))
            return (sentItemsFIcon);
         else if (cName.startsWith("IPF.StickyNote"))
            return (notesFIcon);
         else if (cName.startsWith("IPF.Task"))
            return (tasksFIcon);
         else
            return (defaultFIcon);
      }
      else
      {
         // Tests run top to bottom and stop at the first matching prefix, so "IPM.Note.SMIME"
         // still gets the e-mail icon, and IPM.TaskRequest must stay ahead of IPM.Task because a
         // name such as "IPM.TaskRequest.Accept" starts with both.
         if (cName.startsWith("IPM.Activity"))
            return (journalMIcon);
         else if (cName.startsWith("IPM.Appointment") || cName.startsWith("IPM.Schedule.Meeting.Request"))
            return (calendarMIcon);
         else if (cName.startsWith("IPM.Contact"))
            return (contactMIcon);
         else if (cName.startsWith("IPM.Document"))
         {
            // Only document items use messageClass; for them it decides the icon, and a null or
            // empty value gives the default item icon.
            if (messageClass != null && !"".equals(messageClass))
            {
               // messageClass is passed to IconFactory.getFileIcon in the same way as the name
               // email.eml above.
               Icon icon = IconFactory.getFileIcon(messageClass);
               return icon;
            }
            else
               return defaultMIcon;
         }
         else if (cName.startsWith("IPM.Note"))
            return (emailMIcon);
         else if (cName.startsWith("IPM.Post"))
            return (postMIcon);
         else if (cName.startsWith("IPM.StickyNote"))
            return (noteMIcon);
         else if (cName.startsWith("IPM.TaskRequest"))
            return (taskRequestMIcon);
         else if (cName.startsWith("IPM.Task"))
            return (taskMIcon);
         else
            return defaultMIcon;
      }
   }
}
