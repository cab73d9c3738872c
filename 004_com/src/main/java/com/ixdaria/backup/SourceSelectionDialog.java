/*
 * Lets the user edit which paths are selected, deselected and filtered for a BackupSet. setSource
 * gives the panel a working copy of the set, and doOK writes the edits back into the original only
 * if something is selected, so cancelling leaves the original as it was.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public
class SourceSelectionDialog
extends BaseDialog {
    BackupSet source;
    /**
     * Starts as a panel with no source; setSource replaces it with one built for the given set.
     */
    BackupSourcePanel sourcePanel = BackupSourcePanel.createSourcePanel(this, null);

    private
    SourceSelectionDialog() {
        this.init();
    }

    public
    SourceSelectionDialog(Frame frame, BackupSet backupSet) {
        super(frame);
        this.init();
        this.setSource(backupSet);
    }

    private final
    void init() {
        try {
            this.jbInit();
            this.layoutPanels();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private final
    void jbInit() {
        this.setTitle(Messages.resources.getString("BACKUP_SOURCE"));
        this.sourcePanel.setBorder(null);
    }

    private final
    void layoutPanels() {
        this.dialogSize = new Dimension(330, 300);
        this.getContentPanel().add(this.sourcePanel, "Center");
    }

    protected final
    void doOK() {
        // An empty selection keeps the dialog open with an info message instead of closing it.
        if (this.sourcePanel.isSelectionEmpty()) {
            ActionHandler.showInfoDialog(this, Messages.resources.getString("PLEASE_SELECT_FILES_DIRS_TO_BACKUP"));
            return;
        }
        SourceSelectionDialog.copySelection(this.sourcePanel.getBackupSet(), this.source);
        super.doOK();
    }

    protected static final
    void copySelection(BackupSet backupSet, BackupSet backupSet2) {
        backupSet2.setSelectedPaths(new ArrayList<>(backupSet.getSelectedPaths()));
        backupSet2.setDeselectedPaths(new ArrayList<>(backupSet.getDeselectedPaths()));
        backupSet2.setSourceFilters(new ArrayList<>(backupSet.getSourceFilters()));
    }

    public final
    void setSource(BackupSet backupSet) {
        this.source = backupSet;
        this.sourcePanel = BackupSourcePanel.createSourcePanel(this, backupSet);
        Border border = this.sourcePanel.getBorder();
        EmptyBorder emptyBorder = new EmptyBorder(4, 4, 4, 4);
        // The panel's existing border is kept inside a 4-pixel empty margin.
        this.sourcePanel.setBorder(new CompoundBorder(emptyBorder, border));
        this.getContentPanel().add(this.sourcePanel, "Center");
        BackupSet backupSet2 = new BackupSet(ClientContext.getCurrent());
        SourceSelectionDialog.copySelection(backupSet, backupSet2);
        this.sourcePanel.setBackupSet(backupSet2);
    }
}
