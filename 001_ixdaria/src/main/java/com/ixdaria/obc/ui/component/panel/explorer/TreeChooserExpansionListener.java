/*
 * Routes tree expansion events, together with the chooser, to the chooser's static expansion
 * handler; collapse events are received but ignored.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeChooserExpansionListener implements TreeExpansionListener {

	private final JTreeChooser chooser;

	TreeChooserExpansionListener(JTreeChooser chooser) {
		this.chooser = chooser;
	}

	public void treeExpanded(TreeExpansionEvent event) {
		JTreeChooser.handleExpansion(this.chooser, event);
	}

	public void treeCollapsed(TreeExpansionEvent event) {
	}

}
