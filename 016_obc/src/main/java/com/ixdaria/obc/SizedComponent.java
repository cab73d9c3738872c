/*
 * A combo box whose preferred size keeps the parent's value while preferredHeight is negative;
 * otherwise it forces that height and the width field, which starts at 60.
 */
package com.ixdaria.obc;

import java.awt.Dimension;

class SizedComponent extends EditableComboBox {
	protected int width;
	private final BackupListPanel panel;

	SizedComponent(BackupListPanel mypanel) {
		panel = mypanel;
		width = 60;
	}

	public final Dimension getPreferredSize() {
		Dimension dimension = super.getPreferredSize();
		if (preferredHeight < 0) {
			return dimension;
		} else {
			dimension.height = preferredHeight;
			dimension.width = width;
			return dimension;
		}
	}
}
