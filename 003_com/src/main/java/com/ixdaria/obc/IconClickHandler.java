package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import com.ixdaria.backup.AbstractIconTextPanel;

class IconClickHandler
    extends AbstractIconTextPanel
{
    private final BackupHomeWindow owner;

    IconClickHandler( BackupHomeWindow owner, Icon icon, String title)
    {
        super( icon, title);
        this.owner = owner;
    }

    @Override
    public final void
    handleMouse( MouseEvent e)
    {
        // Every click, whatever its button or count, calls invokeOpenRestoreDialog for the owning window.
        BackupHomeWindow.invokeOpenRestoreDialog( owner);
    }
}
