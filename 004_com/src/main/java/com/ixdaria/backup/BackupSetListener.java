/*
 * Stops a running local tree build: each of the four file log events handled here, whether start,
 * end, skip or error, sets the static cancellation flag in LocalBackupTree, and that flag ends the
 * record loops in buildTree and addChildren.
 */
package com.ixdaria.backup;

class BackupSetListener extends LogEventAdapter
{

    BackupSetListener(LocalBackupTree localbackuptree)
    {
        owner = localbackuptree;
    }

    public final void onFileStart(ValueEvent valueevent)
    {
        LocalBackupTree.setCancelled(true);
    }

    public final void onFileEnd(ValueEvent valueevent)
    {
        LocalBackupTree.setCancelled(true);
    }

    public final void onFileSkipped(ValueEvent valueevent)
    {
        LocalBackupTree.setCancelled(true);
    }

    public final void onFileError(ValueEvent valueevent)
    {
        LocalBackupTree.setCancelled(true);
    }

    private final LocalBackupTree owner;
}
