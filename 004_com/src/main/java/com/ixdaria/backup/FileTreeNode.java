/*
 * Tree node for backup file entries that works out the path, date and size text shown for each
 * file. For sets of the mail type string, the constructor and createNodeFor fill those texts and
 * an icon. propertyType, a byte passed from parent to child, selects which timestamp getDateText
 * reads. countMatches asks RestoreCommand for matching files under a folder.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

public class FileTreeNode extends BackupSetTreeNode
{
    /**
     * Zero by default. createNodeFor copies it from the parent or computes it through MailUtil,
     * and getDateText reads it.
     */
    protected byte propertyType;

    private final ViewConfig settings;

    public FileTreeNode(ViewConfig settings) 
    {
        this.settings = settings;
        this.propertyType = 0;
    }

    public FileTreeNode(ViewConfig settings, BackupFile backupFile, Destination parentBackup, String rootName) 
    {
        super(backupFile, parentBackup, rootName);
        this.settings = settings;
        this.propertyType = 0;

        // The texts and icon are set here only when the set info is present and its type equals
        // the mail type string.
        BackupSetInfo backupSetInfo = parentBackup.getBackupSetInfo();
        if ((backupSetInfo != null) && ("Microsoft Exchange Mail (MAPI)".equals(backupSetInfo.getType())))
        {
            this.pathText = getPathText(backupFile);
            this.dateText = getDateText(backupFile);
            this.sizeText = getSizeText(backupFile);
            this.icon = MailUtil.getIcon(!backupFile.isFile(), backupFile.getType(), backupFile.getName());
        }
    }

    public FileTreeNode(ViewConfig settings, BackupFile backupFile, Destination parentBackup, Icon rootIcon, String rootName, boolean needContainer, boolean expanded, boolean checked) 
    {
        super(backupFile, parentBackup, rootIcon, rootName, needContainer, expanded, checked);
        this.settings = settings;
        this.propertyType = 0;
    }

    /**
     * Files show their name. Folders show the base name of the full path with ViewConfig.separator
     * replaced by a backslash, or the MAPINodes display path's base name for USER_TYPE.
     */
    protected final String getPathText(BackupFile backupFile)
    {
        if (backupFile == null)
        {
            return "";
        }

        if (backupFile.isFile())
        {
            return backupFile.getName();
        }

        String path = FileUtil.getBaseName(backupFile.getFullPath());

        if ((path != null) && (path.indexOf(ViewConfig.separator) != -1))
        {
            path = StringUtil.replace(path, ViewConfig.separator, "\\");
        }

        String S2 = backupFile.getType();

        if ((S2 != null) && ("USER_TYPE".equals(S2)))
        {
            return FileUtil.getBaseName(MAPINodes.getDisplayPath(backupFile.getFullPath()));
        }

        return path;
    }

    protected final String getDateText(BackupFile backupFile) 
    {
        // Folders get an empty string; so do folders in getSizeText.
        if (!backupFile.isFile()) {
            return "";
        }

        String fileType = backupFile.getType();
        if ((fileType != null)
                && (fileType.startsWith("IPM.Document") || fileType.startsWith("IPM.Contact")))
        {
            Date date = DateHelper.getDate(backupFile);
            if (date != null) {
                return DateUtil.formatDate(date, "EEE M/d/yyyy h:mm a",
                        ViewConfig.locale);
            }
            return "-";
        }

        // Stays 0 when parsing throws, because the exception is ignored, so the zero date is
        // formatted in ViewConfig.locale. Example: propertyType 53 with a secondary time of "abc"
        // yields that zero date.
        long time = 0;
        try {
            if ((propertyType == 52)
                    || (propertyType == 57)
                    || (propertyType == 58))
            {
                time = Long.parseLong(backupFile.getPrimaryTime());
            } else if ((propertyType == 53)
                    || (propertyType == 55))
            {
                time = Long.parseLong(backupFile.getSecondaryTime());
            } else {
                // A null date here also falls through to time 0. A non-null date uses the
                // FontDefaults locale instead of ViewConfig.locale.
                Date date = DateHelper.getDate(backupFile);
                if (date != null) {
                    return DateUtil.formatDateTime(date, FontDefaults.getLocale());
                }
            }
        } catch (Exception e) {
        }

        return DateUtil.formatDate(new Date(time), "EEE M/d/yyyy h:mm a", ViewConfig.locale);
    }

    protected final String getSizeText(BackupFile backupFile) 
    {
        if (!backupFile.isFile()) {
            return "";
        }
        return (SizeFormatter.formatSize(backupFile.getSize(), 0));
    }

    protected final BaseTreeNode createChildNode(Object userObject, boolean isContainer)
    {
        if (userObject instanceof BackupFile)
        {
            return createNodeFor((BackupFile) userObject);
        }
        // Non-BackupFile objects get a bare node with propertyType 0.
        return new FileTreeNode(this.settings);
    }

    protected final BackupSetTreeNode createNodeFor(BackupFile nodeLeaf)
    {
        String fullPath = "";

        if (this.userObject instanceof BackupFile)
        {
            BackupFile nodeParent = (BackupFile) this.userObject;

            fullPath = nodeParent.getFullPath();
        }
        FileTreeNode fileTreeNode = new FileTreeNode(this.settings, nodeLeaf, this.destination, fullPath);

        // For mail sets the date text is recomputed, because the constructor ran while the child's
        // propertyType was still 0. Other sets copy the parent's value.
        BackupSet backupSet = BackupSetManager.getBackupSet(this.destination.getBackupSetId());

        if ((backupSet != null) && ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType())))
        {
            fileTreeNode.propertyType = MailUtil.getPropertyType(nodeLeaf.getType(), !nodeLeaf.isFile(), this.propertyType);
            fileTreeNode.dateText = fileTreeNode.getDateText(nodeLeaf);
        }
        else
        {
            fileTreeNode.propertyType = this.propertyType;
        }

        return fileTreeNode;
    }

    protected final int countMatches(Destination dest, List treePath, BackupFile patDir, int jobNo, int tree, RestoreOptions opt)
    {
        // Returns 0 for a null or file patDir, or for a null dest, treePath or path. Otherwise it
        // delegates with the FILE filter.
        if ((patDir == null) || (patDir.isFile()))
        {
            return 0;
        }
        String strdir = patDir.getFullPath();

        if ((dest == null) || (treePath == null) || (strdir == null))
        {
            return 0;
        }
        try
        {
            return RestoreCommand.listBackupFilesMatching(ClientContext.getCurrent(), treePath, strdir, dest.getBackupSetId(), dest.getDestinationId(), jobNo, tree, "FILE", opt);
        }
        catch (RuntimeException e1)
        {
            throw e1;
        }
        catch (Throwable assertionError) {
        }
        return 0;
    }
}
