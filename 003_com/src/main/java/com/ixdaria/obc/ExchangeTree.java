/*
 * Builds a tree of MAPI nodes from a backup manager's listing and supplies class-wide icon and
 * type-code lookups for those nodes. A static initializer loads the icons once from classpath
 * images, except two that are taken from FileIcons. The constructor stores the manager and hides
 * the tree root. createRootNode then asks the manager for its top-level listing and adds one node
 * per server. getIcon maps a node's type string, folder flag and file name to an icon, and
 * getNodeTypeCode moves a byte code down the server, store, mailbox and folder levels using the
 * same type strings.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExchangeTree extends BasePanel
{

    /**
     * Shared icons, built once when the class initializes and reused by every instance. getIcon
     * reads them, and createRootNode also uses serverIcon.
     */
    protected final static Icon defaultIcon;

    protected final static Icon serverIcon;

    protected final static Icon privateStoreIcon;

    protected final static Icon publicStoreIcon;

    protected final static Icon mailboxIcon;

    protected final static Icon calendarIcon;

    protected final static Icon contactsFolderIcon;

    protected final static Icon deletedItemsIcon;

    protected final static Icon draftsIcon;

    protected final static Icon inboxIcon;

    protected final static Icon journalFolderIcon;

    protected final static Icon junkEmailIcon;

    protected final static Icon notesFolderIcon;

    protected final static Icon outboxIcon;

    protected final static Icon sentItemsIcon;

    protected final static Icon tasksFolderIcon;

    protected final static Icon appointmentIcon;

    protected final static Icon contactIcon;

    protected final static Icon emailIcon; // icon for 'email.eml' files

    protected final static Icon mJournalIcon;

    protected final static Icon stickyNoteIcon;

    protected final static Icon postIcon;

    protected final static Icon taskIcon;

    protected final static Icon taskRequestIcon;

    protected final static Icon documentIcon;

    /**
     * Class whose getResource resolves the image paths. The static initializer loads it on first
     * use and reuses it for the remaining icons.
     */
    static Class cachedClass;

    /**
     * Each image path starts with '/', so it is resolved from the classpath root rather than from
     * the loading class's package. If that class cannot be found, loadClass throws
     * NoClassDefFoundError, which escapes this initializer, so ExchangeTree fails to initialize.
     */
    static
    {
        defaultIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_default.gif"));
        serverIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_Server.gif"));
        privateStoreIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_MailboxStore.gif"));
        publicStoreIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_PublicFolderStore.gif"));
        mailboxIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_Mailbox.gif"));
        calendarIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fCalendar.gif"));
        contactsFolderIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fContacts.gif"));
        deletedItemsIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fDeletedItems.gif"));
        draftsIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fDrafts.gif"));
        inboxIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fInbox.gif"));
        journalFolderIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fJournal.gif"));
        junkEmailIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fJunkE-mail.gif"));
        notesFolderIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fNotes.gif"));
        outboxIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fOutbox.gif"));
        sentItemsIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fSentItems.gif"));
        tasksFolderIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_fTasks.gif"));
        appointmentIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mAppointment.gif"));
        contactIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mContact.gif"));
        // These two icons come from FileIcons rather than from a node image. The mail icon is the
        // one FileIcons gives for the name email.eml, and the document icon is its fileIcon.
        emailIcon = FileIcons.getIconForFileName("email.eml");
        mJournalIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mJournal.gif"));
        stickyNoteIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mNote.gif"));
        postIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mPost.gif"));
        taskIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mTask.gif"));
        taskRequestIcon = new ImageIcon((cachedClass == null ? (cachedClass = loadClass("com.ixdaria.obc.jfd")) : cachedClass)
            .getResource("/images/node_exm_mTaskRequest.gif"));
        documentIcon = FileIcons.fileIcon;
    }

    /**
     * One-character string holding the control character with code 31.
     */
    protected static String separator = new Character((char) 31).toString();

    /**
     * May be null, in which case createRootNode returns an empty root.
     */
    protected MAPIExMessageBackupManager backupManager = null;

    /**
     * Construction does not fail on errors from initView: any exception there is printed and
     * swallowed, and the panel keeps whatever settings were applied before it.
     */
    public ExchangeTree(MAPIExMessageBackupManager exBkpMgr)
    {
        backupManager = exBkpMgr;

        try
        {
            initView();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the root so that the server nodes appear as the top-level entries, and removes the
     * border.
     */
    private final void initView()
    {
        tree.setRootVisible(false);
        setBorder(null);
    }

    /**
     * Always returns a root, which is empty when there is no backup manager. Only SERVER_TYPE
     * nodes from the top-level listing are added. Any failure while listing is printed and then
     * ignored, leaving whatever servers were already added.
     */
    protected final FileTreeNode createRootNode()
    {
        MapiNodeTreeNode root = new MapiNodeTreeNode(this);

        if (backupManager == null)
        {
            return root;

        }

        try
        {
            MAPINodes ret = backupManager.list("");

            for (int i = 0; i < ret.size(); i++)
            {
                MAPINodes.MAPINode child = (MAPINodes.MAPINode) ret
                    .elementAt(i);
                if ("SERVER_TYPE".equals(child.getType()))
                {
                    String path = child.getPath();
                    // Server nodes get the server icon and start at type code 1, which is the
                    // level from which getNodeTypeCode can advance to the store codes 17 and 18.
                    // Each is marked shown before it is attached to the root.
                    MapiNodeTreeNode childServer = new MapiNodeTreeNode(this,
                        child, backupSet, serverIcon, path,
                        (byte) 1, true, false, false);
                    childServer.setShown(true);
                    root.add(childServer);

                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }

        return root;
    }

    /**
     * Resolves an icon in a fixed order. A null or empty infoType gives documentIcon whatever
     * isFolder says. Folders are matched first by exact store-level names and then by IPF.
     * prefixes, falling back to defaultIcon. Items are matched by IPM. prefixes, falling back to
     * documentIcon. For example, (true, "IPF.Note", x) matches no folder branch and returns
     * defaultIcon, while (false, "IPF.Inbox", x) returns documentIcon because item types are
     * checked only against IPM. prefixes.
     */
    public final static Icon getIcon(boolean isFolder, String infoType,
        String fileName)
    {
        if (infoType == null || "".equals(infoType))
        {
            return documentIcon;
        }
        if (isFolder)
        {
            // Store-level types are compared with equals, so a value such as "SERVER_TYPE.x" falls
            // through the prefix checks and ends at defaultIcon.
            if ("SERVER_TYPE".equals(infoType))
            {
                return serverIcon;
            }

            else if ("PRIVATE_STORE_TYPE".equals(infoType))
            {
                return privateStoreIcon;
            }

            else if ("PUBLIC_STORE_TYPE".equals(infoType))
            {
                return publicStoreIcon;
            }

            else if ("USER_TYPE".equals(infoType))
            {
                return mailboxIcon;
            }

            else if (infoType.startsWith("IPF.Appointment"))
            {
                return calendarIcon;
            }
            else if (infoType.startsWith("IPF.Contact"))
            {
                return contactsFolderIcon;
            }
            else if (infoType.startsWith("IPF.DeletedItems"))
            {
                return deletedItemsIcon;
            }
            else if (infoType.startsWith("IPF.Drafts"))
            {
                return draftsIcon;
            }
            else if (infoType.startsWith("IPF.Inbox"))
            {
                return inboxIcon;
            }
            else if (infoType.startsWith("IPF.Journal"))
            {
                return journalFolderIcon;
            }
            else if (infoType.startsWith("IPF.JunkEmail"))
            {
                return junkEmailIcon;
            }
            else if (infoType.startsWith("IPF.Outbox"))
            {

                return outboxIcon;
            }
            else if (infoType.startsWith("IPF.SentItems"))
            {
                return sentItemsIcon;
            }
            else if (infoType.startsWith("IPF.StickyNote"))
            {
                // StickyNote folders are the only case mapped to notesFolderIcon here.
                return notesFolderIcon;
            }
            else if (infoType.startsWith("IPF.Task"))
            {
                return tasksFolderIcon;
            }
            else
            {
                return defaultIcon;
            }
        }
        else
        {
            if (infoType.startsWith("IPM.Activity"))
            {
                return mJournalIcon;
            }
            else if (infoType.startsWith("IPM.Appointment")
                || infoType.startsWith("IPM.Schedule.Meeting.Request"))
            {
                // Meeting requests share the appointment icon.
                return appointmentIcon;
            }
            else if (infoType.startsWith("IPM.Contact"))
            {
                return contactIcon;
            }
            else if (infoType.startsWith("IPM.Document"))
            {
                // A document item shows the icon FileIcons returns for its file name, e.g.
                // "report.pdf". Without a name it falls back to documentIcon.
                if (fileName == null || "".equals(fileName))
                {
                    return documentIcon;
                }
                else
                {
                    return FileIcons.getIconForFileName(fileName);
                }

            }
            else if (infoType.startsWith("IPM.Note"))
            {
                return emailIcon;

            }
            else if (infoType.startsWith("IPM.Post"))
            {
                return postIcon;
            }
            else if (infoType.startsWith("IPM.StickyNote"))
            {
                return stickyNoteIcon;
            }
            else if (infoType.startsWith("IPM.TaskRequest"))
            {

                // The IPM.TaskRequest test must come before IPM.Task, because "IPM.TaskRequest"
                // also starts with "IPM.Task". Swapping the two branches would give task requests
                // the plain task icon.
                return taskRequestIcon;
            }
            else if (infoType.startsWith("IPM.Task"))
            {
                return taskIcon;
            }
            else
            {
                return documentIcon;
            }
        }
    }

    /**
     * Advances currentCode by one level when infoType fits the next level; otherwise it returns
     * currentCode unchanged, including for non-folders and for a null or empty infoType. Three
     * starting codes can move: 1 goes to 17 or 18 on PRIVATE_STORE_TYPE or PUBLIC_STORE_TYPE, 17
     * goes to 33 on USER_TYPE, and 33 goes to 49 through 59 on an IPF. folder prefix. For example,
     * ("USER_TYPE", true, 17) gives 33, but ("USER_TYPE", true, 18) stays 18, and ("IPF.Inbox",
     * true, 49) stays 49.
     */
    public final static byte getNodeTypeCode(String infoType,
        boolean isFolder, byte currentCode)
    {
        byte typeCode = currentCode;

        // process folder in different level
        if (isFolder && infoType != null && !"".equals(infoType))
        {
            // Store types are matched with equals at this level, while folder classes at level 33
            // use startsWith, so "IPF.Appointment" with any suffix still maps to 49.
            if (typeCode == 1)
            {
                if (infoType.equals("PRIVATE_STORE_TYPE"))
                {
                    typeCode = 17;
                }
                else if (infoType.equals("PUBLIC_STORE_TYPE"))
                {
                    typeCode = 18;
                }
            }

            else if (typeCode == 17)
            {
                if (infoType.equals("USER_TYPE"))
                {
                    typeCode = 33;
                }
            }

            else if (typeCode == 33)
            {
                // Folder prefixes not listed here, such as IPF.Note, leave the code at 33.
                if (infoType.startsWith("IPF.Appointment"))
                    typeCode = 49;
                else if (infoType.startsWith("IPF.Contact"))
                    typeCode = 50;
                else if (infoType.startsWith("IPF.DeletedItems"))
                    typeCode = 51;
                else if (infoType.startsWith("IPF.Drafts"))
                    typeCode = 52;
                else if (infoType.startsWith("IPF.Inbox"))
                    typeCode = 53;
                else if (infoType.startsWith("IPF.Journal"))
                    typeCode = 54;
                else if (infoType.startsWith("IPF.JunkEmail"))
                    typeCode = 55;
                else if (infoType.startsWith("IPF.StickyNote"))
                    typeCode = 56;
                else if (infoType.startsWith("IPF.Outbox"))
                    typeCode = 57;
                else if (infoType.startsWith("IPF.SentItems"))
                    typeCode = 58;
                else if (infoType.startsWith("IPF.Task"))
                    typeCode = 59;
            }
        }

        return typeCode;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so that the call can sit inside the static initializer's field expressions.
     */
    static final Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
