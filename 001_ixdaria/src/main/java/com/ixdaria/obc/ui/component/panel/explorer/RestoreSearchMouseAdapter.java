/*
 * Passes mouse clicks to the search explorer's static click handler, but only while its
 * searchActive flag is set; clicks at any other time are ignored.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RestoreSearchMouseAdapter extends MouseAdapter {

	private final JRestoreSearchExplorer explorer;

	RestoreSearchMouseAdapter(JRestoreSearchExplorer explorer) {
		this.explorer = explorer;
	}

	public void mouseClicked(MouseEvent event) {
		if (this.explorer.searchActive) {
			JRestoreSearchExplorer.handleMouseClick(this.explorer, event);
		}
	}

}
