package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Dialog;

/**
 * Inherits from <code>BackupSourcePanel</code> and wraps a
 * <code>BackupPanel</code> created for the containing dialog.
 */
public class DialogPanel extends BackupSourcePanel
{

    /**
     * Created once per dialog in the constructor and not replaced afterwards.
     */
    BackupPanel contentPanel = null;
    BorderLayout borderLayout = new BorderLayout();


    /**
     * Constructs the panel for the containing dialog.
     *
     * @param dialog
     *            Containing <code>Dialog</code> object.
     */
    public DialogPanel(Dialog dialog)
    {
        this.contentPanel = new BackupPanel(dialog);
        setLayout(borderLayout);
        setOpaque(false);
        add(contentPanel, BorderLayout.CENTER);
    }


    /**
     * Does nothing.
     */
    public final void refresh()
    {
    }


    /**
     * Both this panel and the wrapped panel receive the same backup set instance.
     */
    public final void setBackupSet(BackupSet backupSet)
    {
        super.setBackupSet(backupSet);
        contentPanel.setBackupSet(backupSet);
    }
} // DialogPanel
