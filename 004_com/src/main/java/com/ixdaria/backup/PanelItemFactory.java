/*
 * Builds MachineNode items for a backup file, passing every display argument through. It returns
 * null when the destination is not a BackupConfig, so callers must handle null.
 */
package com.ixdaria.backup;

import javax.swing.Icon;

public class PanelItemFactory extends TreeNodeFactory
{
    protected final BackupSetTreeNode createPanelItem(BackupFile file, Destination bset, Icon icon, String sErrorMessage, boolean bShowUp, boolean bErrorOccured, boolean bDefaultFile)
    {
        if (!(bset instanceof BackupConfig))
            return null;
        else
            return new MachineNode(file, (BackupConfig) bset, icon, sErrorMessage, bShowUp, bErrorOccured, bDefaultFile);
    }
}
