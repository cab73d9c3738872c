/*
 * Derives display texts for mail tree nodes. Each getter returns "" unless the node is a
 * MapiMailItem whose user object is a BackupFile with an item class starting with "IPM.Note". For
 * item types 52, 57 and 58 the getters read the modify date and the secondary time; other item
 * types read the creation date and the primary time. getTooltip defers to the item's own tooltip
 * text.
 */
package com.ixdaria.backup;

import java.util.Date;

/**
 * <b>MailNodeTextProvider</b> supplies the sender, date and tooltip texts
 * of mail item nodes.
 */
public class MailNodeTextProvider extends MailItemTableRenderer
{
    protected MailNodeTextProvider() { }

    /**
     * Returns a date string of the backing record, not an address: the modify date for item types
     * 52, 57 and 58, otherwise the creation date, with null turned into "".
     */
    protected final String getSender(BaseTreeNode node)
    {
        if (!(node instanceof MapiMailItem)) return "";
        MapiMailItem item = (MapiMailItem)node;
        String result = "";
        // if there is no data file, then we have the default value
        Object obj = item.getUserObject();
        if (obj != null && obj instanceof BackupFile)
        {
        	BackupFile bFile = (BackupFile)obj;
            String itemClass = bFile.getItemClass();
            // The null and empty checks run before startsWith so a missing item class cannot
            // throw; such records fall through to "".
            if ((itemClass != null) && (!"".equals(itemClass)) && itemClass.startsWith("IPM.Note"))
            {
                String getFrom = (item.itemType == 52 || item.itemType == 57 || item.itemType == 58 ? bFile.getModifyDate() : bFile.getCreationDate());
                result = (getFrom == null ? "" : getFrom);
            }
            else
            {
                result = "";
            }
        }
        else
        {
            result = "";
        }
        return result;
    }

    protected final String getDateText(BaseTreeNode node)
    {
        if (!(node instanceof MapiMailItem)) return "";
         MapiMailItem item = (MapiMailItem)node;
         String result = "";
        // if there is no data file, then we have the default value
        Object obj = item.getUserObject();
        if (obj != null && obj instanceof BackupFile)
        {
        	BackupFile bFile = (BackupFile)obj;
            String itemClass = bFile.getItemClass();
            if ((itemClass != null) && (!"".equals(itemClass)) && itemClass.startsWith("IPM.Note"))
            {
                // The chosen field holds epoch milliseconds as text. A null or non-numeric value
                // gives "".
                String getFrom = (item.itemType == 52 || item.itemType == 57 || item.itemType == 58 ? bFile.getSecondaryTime() : bFile.getPrimaryTime());
                try
                {
                    // Formats in the display locale as weekday, month/day/year, 12-hour time and
                    // AM/PM marker.
                    result = DateUtil.formatDate(new Date(Long.parseLong(getFrom)), "EEE M/d/yyyy h:mm a", FormatConstants.DISPLAY_LOCALE);
                }
                catch (NumberFormatException e)
                {
                    result = "";
                }
                // Guards against formatDate returning null, so callers get a non-null string in
                // every branch.
                result = (result == null ? "" : result);
            }
            else
            {
                result = "";
            }
        }
        else
        {
            result = "";
        }
        return result;
    }

    protected final String getTooltip(BaseTreeNode o)
    {
        if (o instanceof MapiMailItem)
            return ((MapiMailItem)o).getTooltipText();

        return "";
    }
}
