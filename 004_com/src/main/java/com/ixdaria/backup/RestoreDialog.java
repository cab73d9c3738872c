package com.ixdaria.backup;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * <p>A restore dialog whose detail panel depends on the backup set type.</p>
 */
public class RestoreDialog extends BackupSetDialog
{
    public RestoreDialog(Dialog parent,
                         BackupConfig bConfig,
                         String title,
                         String subtitle)
    {
        super(parent, bConfig, title, subtitle);
    }

    public RestoreDialog(Frame parent,
                         BackupConfig bConfig,
                         String title,
                         String subtitle)
    {
        super(parent, bConfig, title, subtitle);
    }


    /**
     * <p><b>(Internal)</b> Creates the detail panel for the current backup
     * set's type ("FILE" if no backup set is given) and loads the backup
     * set into it.</p>
     */
    protected final void createDetailPanel()
    {
        // A null backup set counts as "FILE". Any type not named below gets the server panel, and
        // loadBackupSet still receives the possibly null backup set.
        String type = backupSetConfig != null ? backupSetConfig.getType() : "FILE";

        if ("ShadowProtect Bare Metal".equals(type))
        {
            detailPanel = new BareMetalRestore();
        }
        else if ("Microsoft Windows System Backup".equals(type))
        {
            detailPanel = new PanelItemFactory();
        }
        else
        {
            detailPanel = new BackupServerPanel();
        }

        detailPanel.loadBackupSet(backupSetConfig);
    }
}
