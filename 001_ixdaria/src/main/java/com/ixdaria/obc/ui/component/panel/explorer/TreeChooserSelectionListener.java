/*
 * Sends each tree selection change, together with its owning chooser, to the chooser's static
 * selection handler.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeChooserSelectionListener implements TreeSelectionListener {

	private final JTreeChooser chooser;

	TreeChooserSelectionListener(JTreeChooser chooser) {
		this.chooser = chooser;
	}

	public void valueChanged(TreeSelectionEvent event) {
		JTreeChooser.handleSelection(this.chooser, event);
	}

}
