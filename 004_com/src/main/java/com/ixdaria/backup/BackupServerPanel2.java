package com.ixdaria.backup;

/**
 * Backup source panel with a backup server root item.
 */
public class BackupServerPanel2 extends BackupServerBasePanel {

    /**
     * Creates the panel with an empty backup server root item.
     */
    public BackupServerPanel2() {
        // The root has no backup file or config; sources are added beneath it.
        rootItem = new MapiMailItem(null, null, FileIcons.serverIcon, Messages.UI.getMessage("BACKUP_SERVER"), true, false, false);
    }

    //
    // Methods
    //

    /**
     * Adds an backup source to this backup set.
     *
     * @param backupFile backup source to be added to this backup set.
     */
    protected final void addBackupSource(BackupFile backupFile) {
        if (rootItem == null || backupFile == null)
            return;

        boolean editing = false;

        if (backupConfig != null) {
            String serverName = backupConfig.getServerName();
            // Editing is true for any server name other than the empty string, including null.
            if (!"".equals(serverName))
                editing = true;
        }

        MapiMailItem newItem = new MapiMailItem(backupFile, (BackupConfig)backupConfig, FileIcons
                .getRootIconForPath(backupFile.getPath()), backupFile.getPath(), true, editing,
                true);

        // Initialized before being added under the root.
        newItem.initialize();
        newItem.itemType = 1;

        rootItem.add(newItem);
    }

}
