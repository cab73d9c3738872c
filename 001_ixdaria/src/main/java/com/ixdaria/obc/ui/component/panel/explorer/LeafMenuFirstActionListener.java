/*
 * Hands the leaf popup menu's first action to the explorer, together with the node that menu
 * reports as selected at the time of the click.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LeafMenuFirstActionListener implements ActionListener {

	private final JTreeExplorer explorer;

	LeafMenuFirstActionListener(JTreeExplorer explorer) {
		this.explorer = explorer;
	}

	public void actionPerformed(ActionEvent event) {
		this.explorer.onLeafFirstAction(this.explorer.leafPopupMenu.getSelectedNode());
	}

}
