/*
 * Chooses the tree icon for an explorer node from its item class string, using one static set of
 * preloaded icons shared by every caller. Folder nodes first match four fixed store and server
 * type names exactly, then IPF. prefixes; other nodes match IPM. prefixes. Each branch is a
 * first-match prefix test, so the order of the tests decides the result when one prefix starts
 * another. Document items may instead take an icon looked up from their file name.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeIcons
{ // folder node icons
  /**
   * Fallback for folder nodes whose class matches none of the tests below; each icon is loaded
   * once from an image on the classpath, when the class is initialised.
   */
  protected static final Icon defaultFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_default.gif"));
                                 
  protected static final Icon serverFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_Server.gif"));
  protected static final Icon privateFoldersFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_MailboxStore.gif"));
  protected static final Icon publicFoldersFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_PublicFolderStore.gif"));
  protected static final Icon mailboxFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_Mailbox.gif"));
  protected static final Icon calendarFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fCalendar.gif"));
  protected static final Icon contactsFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fContacts.gif"));
  protected static final Icon deletedItemsFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fDeletedItems.gif"));
  protected static final Icon draftsFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fDrafts.gif"));
  protected static final Icon inboxFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fInbox.gif"));
  protected static final Icon journalFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fJournal.gif"));
  protected static final Icon junkEmailFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fJunkE-mail.gif"));
  protected static final Icon notesFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fNotes.gif"));
  protected static final Icon outboxFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fOutbox.gif"));
  protected static final Icon sentItemsFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fSentItems.gif"));
  protected static final Icon tasksFIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_fTasks.gif"));

  // message node icons
  protected static final Icon calendarMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mAppointment.gif"));
  protected static final Icon contactMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mContact.gif"));
  /**
   * Unlike most message icons, this one comes from the shared file-icon lookup for the .eml name
   * rather than from this package's images.
   */
  protected static final Icon emailMIcon = IconFactory.getFileIcon("email.eml");
  protected static final Icon journalMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mJournal.gif"));
  protected static final Icon noteMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mNote.gif"));
  protected static final Icon postMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mPost.gif"));
  protected static final Icon taskMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mTask.gif"));
  protected static final Icon taskRequestMIcon = 
    new ImageIcon(ExchangeIcons.class.getResource("/images/node_exm_mTaskRequest.gif"));

  /**
   * Returned for messages with no recognised class, and for any node, folder or not, whose class
   * is null or empty.
   */
  protected static final Icon defaultMIcon =
    IconFactory.FILE_ICON;

  public static Icon getNodeIcon(boolean isFolder, String itemClass, String fileName)
  {
    // Checked before the folder flag, so a folder with a null or empty class gets the message
    // fallback, not defaultFIcon.
    if (itemClass == null || "".equals(itemClass))
    {
      return defaultMIcon;
    }

    // Stays as the result when a folder class matches nothing; for example "IPF.Note" has no
    // branch and keeps defaultFIcon.
    Icon icon = defaultFIcon;
    if (isFolder)
    {
      if ("SERVER_TYPE".equals(itemClass))
      {
        icon = serverFIcon;
      }
      else if ("PRIVATE_STORE_TYPE".equals(itemClass))
      {
        icon = privateFoldersFIcon;
      }
      else if ("PUBLIC_STORE_TYPE".equals(itemClass))
      {
        icon = publicFoldersFIcon;
      }
      else if ("USER_TYPE".equals(itemClass))
      {
        icon = mailboxFIcon;
      }
      else
      {
        // These are prefix tests, so a class such as "IPF.Contact.Custom" still gets
        // contactsFIcon.
        if (itemClass.startsWith("IPF.Appointment"))
          icon = calendarFIcon;
        else if (itemClass.startsWith("IPF.Contact"))
          icon = contactsFIcon;
        else if (itemClass.startsWith("IPF.DeletedItems"))
          icon = deletedItemsFIcon;
        else if (itemClass.startsWith("IPF.Drafts"))
          icon = draftsFIcon;
        else if (itemClass.startsWith("IPF.Inbox"))
          icon = inboxFIcon;
        else if (itemClass.startsWith("IPF.Journal"))
          icon = journalFIcon;
        else if (itemClass.startsWith("IPF.JunkEmail"))
          icon = junkEmailFIcon;
        else if (itemClass.startsWith("IPF.Outbox"))
          icon = outboxFIcon;
        else if (itemClass.startsWith("IPF.SentItems"))
          icon = sentItemsFIcon;
        else if (itemClass.startsWith("IPF.StickyNote"))
          icon = notesFIcon;
        else if (itemClass.startsWith("IPF.Task"))
          icon = tasksFIcon;
      }
    }
    else
    {
      // Reset for messages so that an unmatched class ends on the message fallback rather than the
      // folder one.
      icon = defaultMIcon;
      // The chain stops at the first prefix that matches, so IPM.TaskRequest must be tested before
      // IPM.Task, which would also match it; for example "IPM.Note.SMIME" falls through to
      // emailMIcon.
      if (itemClass.startsWith("IPM.Activity"))
        icon = journalMIcon;
      else if (itemClass.startsWith("IPM.Appointment") ||
               itemClass.startsWith("IPM.Schedule.Meeting.Request"))
      {
        // Meeting requests share the appointment icon.
        icon = calendarMIcon;
      }
      else if (itemClass.startsWith("IPM.Contact"))
        icon = contactMIcon;
      else if (itemClass.startsWith("IPM.Document"))
      {
        // Without a file name a document keeps defaultMIcon; with one, the file-icon lookup
        // decides the icon.
        if (fileName != null && !"".equals(fileName))
        {
          icon = IconFactory.getFileIcon(fileName);
        }
      }
      else if (itemClass.startsWith("IPM.Note"))
        icon = emailMIcon;
      else if (itemClass.startsWith("IPM.Post"))
        icon = postMIcon;
      else if (itemClass.startsWith("IPM.StickyNote"))
        icon = noteMIcon;
      else if (itemClass.startsWith("IPM.TaskRequest"))
        icon = taskRequestMIcon;
      else if (itemClass.startsWith("IPM.Task"))
        icon = taskMIcon;
      else
      {
        icon = defaultMIcon;
      }
    }

    return icon;
  }


}
