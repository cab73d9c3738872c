/*
 * Restore panel that always works on the first backup set, at index 0; its reload returns to step
 * 1 with the previous button hidden.
 */
package com.ixdaria.obc;

import java.awt.Frame;

public class RestoreWizard extends RestorePanel
{
    public RestoreWizard()
    {
    }


    /**
     * @param parent Frame
     */
    public RestoreWizard(Frame parent)
    {
        super(parent);
    }

    protected final BackupSet getSelectedBackupSet()
    {
        return BackupSetUtils.getBackupSetByIndex(0);
    }


    protected final void reload()
    {
        changeStep(1);
        previousButton.setVisible(false);
    }
}
