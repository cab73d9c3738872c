/*
 * A MAPINode built only through the parent constructor; MailFolderNode creates these for entries
 * taken from filter paths.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPINodes.MAPINode;

public class ExplorerNode extends MAPINode {
	public ExplorerNode(String servername, String obj_path, String otype, boolean isFolder, String objectTitle) {
		super(servername, obj_path, otype, isFolder, objectTitle);
	}
}
