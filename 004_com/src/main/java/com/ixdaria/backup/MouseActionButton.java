/*
 * Icon button whose mouse click is passed to BackgroundConfig.handleButtonClick along with the
 * config given at construction.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseActionButton extends AbstractIconButton {

	private final BackgroundConfig config;

	MouseActionButton ( BackgroundConfig config, Icon icon, String text) {
		super( icon, text);
		this.config = config;
	}

	public final void onClick( MouseEvent event) {
		BackgroundConfig.handleButtonClick(this.config);
	}
}
