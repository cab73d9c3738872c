package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

/**
 * Tree node for a mail backup item. The path, date, size and icon are filled in only for MAPI
 * backup sets.
 */
public class MapiMailItem extends FileTreeNode
{
    /**
     * Stays 0 during construction. createItemNode assigns it to the child after the child is
     * built.
     */
    protected byte itemType = 0;

    public MapiMailItem()
    {
    }

    public MapiMailItem(BackupFile bfBackupFile, BackupConfig bsSetting, String sParentPath)
    {
        super(bfBackupFile, bsSetting, sParentPath);

        BackupSetInfo backupSetInfo = destination.getBackupSetInfo();
        // Other backup set types keep the display fields set by FileTreeNode.
        if (backupSetInfo != null && "Microsoft Exchange Mail (MAPI)".equals(backupSetInfo.getType()))
        {
            itemPath = getItemPath(bfBackupFile);
            // itemType is still 0 at this point; createItemNode computes the date again once the
            // type is set.
            dateText = getFormattedDate(bfBackupFile);
            sizeText = getSizeText(bfBackupFile);
            itemIcon = MailUtil.getItemIcon(!bfBackupFile.isFile(),
                                            bfBackupFile.getType(),
                                            bfBackupFile.getName());
        }
    }

    public MapiMailItem(BackupFile bfBackupFile, BackupConfig bsSetting, Icon iconItem, String sErrorMessage, boolean bShowUp, boolean bErrorOccured, boolean bDefaultFile)
    {
        super(bfBackupFile, bsSetting, iconItem, sErrorMessage, bShowUp, bErrorOccured, bDefaultFile);
    }

    /**
     * Get item's path name
     *
     * @param bfBackupFile Backup file to use to generate item path
     * @return Item's path name
     */
    protected final String getItemPath(BackupFile bfBackupFile)
    {
        // A null file shows as empty and a file shows its name. A folder shows the base name of
        // its path, with PATH_SEPARATOR replaced by a backslash.
        if (bfBackupFile == null)
            return "";

        else if (bfBackupFile.isFile())
            return bfBackupFile.getName();

        String sPath = FileUtil.getBaseName(bfBackupFile.getPath());

        if ((sPath != null) && (sPath.indexOf(ViewConfig.PATH_SEPARATOR) != -1))
            sPath = StringUtil.replaceAll(sPath, ViewConfig.PATH_SEPARATOR, "\\");

        String sItemTypeName = bfBackupFile.getType();

        // For USER_TYPE, the base name of the display path replaces the path computed above.
        if ((sItemTypeName != null) && "USER_TYPE".equals(sItemTypeName))
            sPath = FileUtil.getBaseName(MAPINodes.getDisplayPath(bfBackupFile.getPath()));

        return sPath;
    }

    /**
     * Get item's formatted date
     *
     * @param bfBackupFile Backup file to use to generate formatted date
     * @return Item's formatted date
     */
    protected final String getFormattedDate(BackupFile bfBackupFile)
    {
        // Folders have no date. bfBackupFile must not be null here, unlike in getItemPath.
        if (!bfBackupFile.isFile())
            return "";

        String sItemType = bfBackupFile.getType();

        // Documents and contacts show "-" when they have no item date.
        if ((sItemType != null) && (sItemType.startsWith("IPM.Document") || sItemType.startsWith("IPM.Contact")))
        {
            Date date = DateHelper.getItemDate(bfBackupFile);

            if (date != null)
                return DateUtil.formatDate(date, "EEE M/d/yyyy h:mm a", ViewConfig.LOCALE);
            else
                return "-";
        }
        else
        {
            long lDT = 0L;

            try
            {
                // These types store the timestamp as millisecond text. A parse failure is
                // swallowed and leaves lDT at 0, which formats as the epoch instant. The same
                // happens when the generic branch finds no date.
                if ((itemType == 52) || (itemType == 57) || (itemType == 58))
                    lDT = Long.parseLong(bfBackupFile.getLastModifiedText());
                else if ((itemType == 53) || (itemType == 55))
                    lDT = Long.parseLong(bfBackupFile.getStartTimeText());
                else
                {
                    Date date = DateHelper.getItemDate(bfBackupFile);

                    if (date != null)
                    {
                        return DateUtil.formatDateTime(date, FontDefaults.getDateFormat());
                    }
                }
            }
            catch (Exception e)
            {
            }

            return DateUtil.formatDate(new Date(lDT), "EEE M/d/yyyy h:mm a", ViewConfig.LOCALE);
        }
    }

    /**
     * Get item's size
     *
     * @param bfBackupFile Backup file to use to generate item size text
     * @return Item's size
     */
    protected final String getSizeText(BackupFile bfBackupFile)
    {
        // Folders have an empty size text.
        if (!bfBackupFile.isFile())
            return "";

        return SizeFormatter.formatSize(bfBackupFile.getSize(), 0);
    }

    /**
     * Create child node
     *
     * @param oBackupFile Backup file
     * @param hideDirectory Not used by this node type
     * @return Child node
     */
    protected final BaseTreeNode createChildNode(Object oBackupFile, boolean hideDirectory)
    {
        // Any object that is not a BackupFile gets an empty placeholder node.
        if (!(oBackupFile instanceof BackupFile))
        {
            return new MapiMailItem();
        }

        return createItemNode((BackupFile) oBackupFile);
    }

    /**
     * Create item node
     *
     * @param item BackupFile from which to create the item node
     * @return Item node
     */
    protected final BackupSetTreeNode createItemNode(BackupFile item)
    {
        String sParentPath = "";
        Destination bset = destination;

        // Returns null unless the destination is a BackupConfig, so callers must handle null.
        if (!(bset instanceof BackupConfig))
        {
            return null;
        }
        else if (userObject instanceof BackupFile)
        {
            sParentPath = ((BackupFile) userObject).getPath();
        }

        MapiMailItem mapiMailItem = new MapiMailItem(item, (BackupConfig) bset, sParentPath);
        BackupSet backupSet = BackupSetManager.findBackupSetByName(bset.getName());

        // For MAPI sets, the child's type is derived from the item and this node's type. For other
        // sets, the child takes this node's type unchanged.
        if ((backupSet != null) && "Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
        {
            mapiMailItem.itemType = MailUtil.getItemType(item.getType(),
                                                         !item.isFile(),
                                                         itemType);
            mapiMailItem.dateText = mapiMailItem.getFormattedDate(item);
        }
        else
        {
            mapiMailItem.itemType = itemType;
        }

        return mapiMailItem;
    }

    /**
     * Queries the records under the current folder item
     *
     * @param bsVS            Destination of the backup set
     * @param databases       list passed to queryRecords()
     * @param bfRestoreNode   Backup file to query
     * @param iFlag           Flag passed to the query
     * @param iType           Type passed to the query
     * @param restoreOptions  Restore options
     * @return Result of the query, or 0 if the item cannot be queried
     */
    protected final int countMatchingItems(Destination bsVS, List databases, BackupFile bfRestoreNode, int iFlag, int iType, RestoreOptions restoreOptions)
    {
        // Returns 0 for a file, a destination that is not a BackupConfig, a null list or a null
        // path.
        if ((bfRestoreNode == null) || bfRestoreNode.isFile())
            return 0;

        else if ((bsVS == null) || !(bsVS instanceof BackupConfig))
            return 0;

        else if (databases == null)
            return 0;

        String sPath = bfRestoreNode.getPath();

        if (sPath == null)
            return 0;

        try
        {
            BackupConfig server = (BackupConfig) bsVS;

            return RestoreHelper.queryRecords(server,
                                              databases,
                                              sPath,
                                              server.getStorageSettings(),
                                              iFlag,
                                              iType,
                                              "FILE",
                                              restoreOptions);
        }
        catch (RuntimeException rt)
        {
            throw rt;
        }
        catch (Throwable t)
        {
            return 0;
        }
    }
}
