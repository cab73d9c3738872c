/*
 * Builds tree nodes for the entries of a backup set, and for Microsoft Exchange Mail (MAPI) sets
 * replaces the label, date, size and icon with mail-specific values. Children are made through
 * createChild and createChildNode, which pass the parent entry's full path as origPath and, for
 * MAPI sets, derive the child's mailMode from its type and the parent's mode. The date text is
 * then computed again, because the constructor ran while mailMode was still 0. Child listings come
 * from DecryptListCmd.collectFiles, and the arguments depend on whether the set's source path is
 * empty.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.FileDateUtils;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.FontDefaults;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

/**
 * A tree node that represents an Exchange item (mail, contact, etc.) rather than a folder.
 */
public class ExchangeFileNode
    extends BackupTreeNode
{
    /**
     * Mode handed from parent to child and read by getDateText: 52, 57 and 58 select the sent
     * date, 53 and 55 the received date, and any other value, including the default 0, the file
     * date.
     */
    protected byte mailMode = 0;

    //Default constructor
    public ExchangeFileNode()
    {
        super();
    }

    public ExchangeFileNode(FileEntry entry, BackupSet2 handler, Icon ic, String origPath, boolean expandable,
                            boolean bold, boolean leafEnabled)
    {
        super(entry, handler, ic, origPath, expandable, bold, leafEnabled);
    }

    /**
     * When the job is not a MAPI set, or its job info is null, the text, dates, size and icon are
     * left as they were.
     */
    public ExchangeFileNode(FileEntry entry, BackupSet2 handler, String origPath)
    {
        super(entry, handler, origPath);
        BackupSetEntry2 entry2 = jobHandler.getJobInfo();

        // set up the label, date, size and icon for MAPI backup sets
        if (entry2 != null && "Microsoft Exchange Mail (MAPI)".equals(entry2.getBackupSetType()))
        {
            text = getDisplayPath(entry);
            // mailMode is still 0 here, because createChildNode assigns it only after
            // construction and then computes the date again.
            dateText = getDateText(entry);
            sizeText = getSizeText(entry);
            // The folder flag is the inverse of isFile, so every non-file entry gets a folder
            // icon.
            icon = ExchangeIcons.getNodeIcon(!entry.isFile(), entry.getExtType(), entry.getExMailSubject());
        }
    }

    /**
     * A null entry gives "". A file shows its mail subject. A USER_TYPE folder shows its display
     * name. Any other folder shows the last name of its full path.
     */
    protected String getDisplayPath(FileEntry fileEntry)
    {
        if (fileEntry == null)
            return "";

        if (fileEntry.isFile())
        {
            // e.g. : email subject
            return fileEntry.getExMailSubject();
        }
        else
        {
            // e.g. : folder display name
            String displayPath = "";

            String extType = fileEntry.getExtType();
            if (extType != null && "USER_TYPE".equals(extType))
            {
                displayPath = fileEntry.getDisplayName();
                // A display name that is null or only whitespace falls back to the last name of
                // the path mapped by MAPINodes.getDisplayPath.
                if (displayPath == null || "".equals(displayPath.trim()))
                {
                    // fall back to the name taken from the display path
                    displayPath = FileOps.getName(MAPINodes.getDisplayPath(fileEntry.getFullPath()));
                }
            }
            else
            {
                displayPath = FileOps.getName(fileEntry.getFullPath());
                if (displayPath != null && displayPath.indexOf(JMSExchangeMailTreeExplorer.pathSeparator) != -1)
                {
                    // The explorer's path separator is shown as a backslash, so a name holding it
                    // reads as a Windows-style path.
                    displayPath = StringUtil.replace(displayPath, JMSExchangeMailTreeExplorer.pathSeparator, "\\");
                }
            }
            return displayPath;
        }
    }

    /**
     * Requires a non-null entry, because isFile is called first. Folders get an empty date.
     */
    protected String getDateText(FileEntry fileEntry)
    {
        if (!fileEntry.isFile())
            return "";

        long dtLong = 0;

        String extType = fileEntry.getExtType();
        // Documents and contacts use the file date in the fixed pattern and the decrypter locale,
        // or "-" when no date exists.
        if (extType != null && (extType.startsWith("IPM.Document") || extType.startsWith("IPM.Contact")))
        {
            Date d = FileDateUtils.getFileDate(fileEntry);
            if (d != null)
            {
                return DateFormatter.format(d, "EEE M/d/yyyy h:mm a", JMSExchangeMailDecrypter.locale);
            }
            else
            {
                return "-";
            }
        }
        else
        {
            try
            {
                if (mailMode == 52 || mailMode == 57 || mailMode == 58)
                {
                    dtLong = Long.parseLong(fileEntry.getExMailSentDate());
                }
                else if (mailMode == 53 || mailMode == 55)
                {
                    // The stored date string is parsed as a millisecond count and formatted in the
                    // same fixed pattern below.
                    dtLong = Long.parseLong(fileEntry.getExMailRecievedDate()); // "recieved date"
                }
                else
                {
                    // Other modes use the application's date-time format. A null date falls
                    // through to the final return.
                    Date d = FileDateUtils.getFileDate(fileEntry);
                    if (d != null)
                    {
                        return DateFormatter.format(d, FontDefaults.getDateTimeFormat());
                    }
                }
            }
            catch (Exception e)
            {
                // eat it
            }
            // Reached after a parse failure or a null file date. dtLong is then still 0, so the
            // Unix epoch instant is formatted.
            return DateFormatter.format(new java.util.Date(dtLong), "EEE M/d/yyyy h:mm a",
                                        JMSExchangeMailDecrypter.locale);
        }
    }

    /**
     * Folders get "". For files, the actual original size string is parsed as a long and passed to
     * SizeFormatter.
     */
    protected String getSizeText(FileEntry fileEntry)
    {
        if (!fileEntry.isFile())
            return "";
        return SizeFormatter.format(Long.parseLong(fileEntry.getActualOrgFileSize()), 0);
    }

    /**
     * Anything other than a FileEntry gets an empty node. The allow flag is not read here.
     */
    protected ExplorerNode2 createChild(Object obj, boolean allow)
    {
        if (!(obj instanceof FileEntry))
        {
            return new ExchangeFileNode();
        }
        FileEntry fileEntry = (FileEntry) obj;
        return createChildNode(fileEntry);
    }

    /**
     * Returns null unless the job handler is a BackupSet2. origPath stays "" when this node's user
     * object is not a FileEntry.
     */
    protected BackupItemNode createChildNode(FileEntry fileEntry)
    {
        String origPath = "";
        if (!(jobHandler instanceof BackupSet2))
        {
            return null;
        }
        if (userObject instanceof FileEntry)
        {
            FileEntry f = (FileEntry) userObject;
            origPath = f.getFullPath();
        }
        ExchangeFileNode newNode = new ExchangeFileNode(fileEntry, (BackupSet2) jobHandler, origPath);

        // The set is looked up by job name. mailMode is assigned after construction, so the date
        // text built by the constructor is replaced here.
        BackupSet backupSet = AppContext.getBackupContext().getBackupSetManager().getBackupSet(jobHandler.getJobName());
        if (backupSet != null && "Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupSetType()))
        {
            newNode.mailMode =
                JMSExchangeMailTreeExplorer.resolveItemType(fileEntry.getExtType(), !fileEntry.isFile(), this.mailMode);
            newNode.dateText = newNode.getDateText(fileEntry);
        }
        else
        {
            // Children in non-MAPI sets inherit the parent's mode unchanged.
            newNode.mailMode = this.mailMode;
        }
        return newNode;
    }

    /**
     * Returns the count from DecryptListCmd.collectFiles. Returns 0 for a null or non-BackupSet2
     * set, a null result list or a null path, and 0 after any Throwable, whose stack trace is
     * printed.
     */
    protected int collectFiles
        (RestoreFileSet fileSet, List result, String path, int startNum, int maxNum, DecryptOptions dOption,
         String fsObjectTargetPath, String backupsetID, String rootDir)
    {
        if (fileSet == null || !(fileSet instanceof BackupSet2) || result == null || path == null)
        {
            return 0;
        }
        try
        {
            BackupSet2 bs = (BackupSet2) fileSet;
            String srcPath = bs.getSrcPath();
            // An empty source path marks the file list as loaded. backupsetID then serves as the
            // source, and "ALL" is passed as the list flag instead of "".
            boolean fileListLoaded = srcPath.equals("");
            if (fileListLoaded)
            {
                srcPath = backupsetID;
            }
            else
            {
                srcPath = bs.getSrcPath();
            }
            return DecryptListCmd.collectFiles(bs, result, path, srcPath, startNum, maxNum, "FILE", dOption,
                                               fsObjectTargetPath, fileListLoaded ? "ALL" : "", rootDir);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return 0;
    }

    /**
     * Lists the children of a folder entry, using its full path and its canonical target path. A
     * null entry or a file entry gives 0.
     */
    protected int loadChildrenFromNode(RestoreFileSet fileSet, List result, FileEntry fileEntry,
                                       int startNum, int maxNum, DecryptOptions dOption)
    {
        if (fileEntry == null || fileEntry.isFile())
        {
            return 0;
        }
        String path = fileEntry.getFullPath();
        if (fileSet == null || !(fileSet instanceof BackupSet2) || result == null || path == null)
        {
            return 0;
        }
        try
        {
            BackupSet2 bs = (BackupSet2) fileSet;
            String srcPath = bs.getSrcPath();
            String targetPath = fileEntry.getFileSystemObjectTargetCanonicalPath();
            boolean fileListLoaded = srcPath.equals("");
            if (fileListLoaded)
            {
                // With an empty source path, the entry's full backup job serves as the source. The
                // root directory argument is always the set's own source path, even when it is
                // empty.
                srcPath = fileEntry.getFullBackupJob();
            }
            else
            {
                srcPath = bs.getSrcPath();
            }
            return DecryptListCmd.collectFiles(bs, result, path, srcPath, startNum, maxNum, "FILE", dOption,
                                               targetPath, fileListLoaded ? "ALL" : "", bs.getSrcPath());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return 0;
    }
}
