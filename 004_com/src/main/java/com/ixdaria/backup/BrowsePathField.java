/*
 * Path field that opens a chooser through selectFile, normalizes the chosen absolute path with
 * CheckOwner.formatPath and displays it. Any exception while choosing or formatting is swallowed,
 * so the field keeps its previous path.
 */
package com.ixdaria.backup;

import java.awt.Component;
import java.io.File;

class BrowsePathField extends PathChooserPanel {

	private final CheckOwner owner;

	BrowsePathField( CheckOwner owner, String label) {
		super(label);
		this.owner = owner;
	}

	protected final void chooseAndSetPath( Component parent, String title, String currentPath, int selectionMode) {
		try {
			File file;
			file = this.selectFile( parent, title, currentPath, selectionMode);
			String path = CheckOwner.formatPath(file.getAbsolutePath());
			this.setPath(path);
		} catch (Exception e) {
		}
	}
}
