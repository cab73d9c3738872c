/*
 * Extends the inherited tree popup with a search entry and opens a search dialog over the current
 * Destination held in source2. setSource builds that Destination from a backup set, setSourcePath
 * replaces it with one for the same set info at a new path and rebuilds the tree, and showAllPopup
 * enables the entry per node.
 */
package com.ixdaria.backup;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

/**
 Tree selection panel with a search entry in its popup menu.
 */
public abstract class SearchableTreePanel extends TreeSelectionPanel {
	/**
	 * Null means no backup set is selected; showAllPopup then treats the destination type as FILE.
	 */
	protected Destination source2 = null;
	JMenuItem searchMenuItem = new JMenuItem(UIResources.UI.getString("SEARCH"));

	public SearchableTreePanel() {
		try {
			initLayout();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The separator and search item are appended to the inherited allMenu once, at construction.
	 */
	private final void initLayout(){
		searchMenuItem.setFont(new Font("Dialog", 0, 12));
		allMenu.addSeparator();
		allMenu.add(searchMenuItem);
		searchMenuItem.addActionListener(new SearchAction(this));
	}

	protected void openSearchDialog(BaseTreeNode node) {
		// Pre-fill the search with the selected file's name.
		String initFileName = "";
		Object userObj = node.getUserObject();
		if (userObj instanceof BackupFile) {
			BackupFile file = (BackupFile)userObj;
			initFileName = file.getName();
		}
		// The dialog's owner must be a Dialog or a Frame; for any other ancestor, including null,
		// no dialog is shown, but the node is still refreshed afterwards.
		Container parent = getTopLevelAncestor();
		if (parent instanceof Dialog) {
			SearchDialog dialog = new SearchDialog( (Dialog)parent, getSource(), initFileName);
			dialog.setVisible(true);
		}
		else if (parent instanceof Frame){
			SearchDialog dialog = new SearchDialog( (Frame)parent, getSource(), initFileName);
			dialog.setVisible(true);
		}
		refreshNode(node);
	}

	/** Displays the popup menu for the current node and enables
	 the search entry where searching is supported.
	 */
	protected final void showAllPopup(MouseEvent e, BaseTreeNode node) {
		super.showAllPopup(e, node);
		String destType = (source2 == null ? "FILE" : source2.getType());
		// The item is enabled only when the node is searchable and the destination type differs
		// from the one excluded mail type string.
		searchMenuItem.setEnabled( (node.isSearchable())
								   && !"Microsoft Exchange Mail (MAPI)".equals(destType));
	}

	public final Destination getSource() {
		return source2;
	}


	public void setSource(BackupSet bSet) {
		// Passing null clears the destination, so later popups fall back to the FILE type.
		if (bSet == null) source2 = null;
		else {
			BackupSetInfo info2 = new
				  BackupSetInfo(
						  bSet.getName3(),
			"",
						  bSet.getSessionId(),
						  bSet.getProperties());

			// The Destination is bound to the client context that is current at this call.
			source2 = new Destination(ClientContext.getCurrent(), info2);
		}
	}

	public void setSourcePath(String path){
	// A missing destination or a null path leaves the current destination and tree untouched.
	if (source2 == null || path==null) return;
		// A new Destination is built from the old set info, the path is set on it, and only then
		// is the tree rebuilt from it.
		source2 = new Destination(ClientContext.getCurrent(),source2.getSetInfo());
		source2.setPath(path);
		rebuildTree();
	}

}
