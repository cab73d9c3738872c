package com.ixdaria.obc;

/**
 * Enables the owner's confirm button while the selected path is valid.<br>
 */
class EnableStateListener extends AbstractBackupListener {
    private final FileSelectDialog owner;

    EnableStateListener(FileSelectDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * Updates the enabled state of the confirm button.
     * @param event        The event.
     */
    public final void onFileEvent(FileTreeNode event) {
        // Checked again on every file event so that the button always follows the current
        // selection.
        owner.okButton.setEnabled(owner.isValidPath(owner.treePanel.getSelectedName()));
    }
}
