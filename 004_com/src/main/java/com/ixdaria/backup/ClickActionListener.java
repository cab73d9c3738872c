/*
 * Icon-and-text panel that opens the owning BackupSettingDialog's encryption panel whenever
 * handleMouse receives a mouse event.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickActionListener extends AbstractIconTextPanel
{

    ClickActionListener(BackupSettingDialog backupsettingdialog, String s, Icon icon)
    {
        super(s, icon);
        owner = backupsettingdialog;
    }

    public final void handleMouse(MouseEvent mouseevent)
    {
        owner.showEncryptionPanel();
    }

    private final BackupSettingDialog owner;
}
