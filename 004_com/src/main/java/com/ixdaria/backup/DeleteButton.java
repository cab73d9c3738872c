/*
 * Abstract small button whose four state icons (normal, disabled, pressed, rollover) are loaded
 * once per class from classpath images and applied when each instance is built.
 */
package com.ixdaria.backup;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class DeleteButton extends SmallButton {

	static Icon normalIcon =
		new ImageIcon(DeleteButton.class.getResource("/images/btn_del_default.gif"));
	static Icon disabledIcon =
		new ImageIcon(DeleteButton.class.getResource("/images/btn_del_disabled.gif"));
	static Icon pressedIcon =
		new ImageIcon(DeleteButton.class.getResource("/images/btn_del_pressed.gif"));
	static Icon rolloverIcon =
		new ImageIcon(DeleteButton.class.getResource("/images/btn_del_rollover.gif"));

	public DeleteButton() {
		// Any exception while setting icons is printed and swallowed, so construction still
		// succeeds, possibly with some icons unset.
		try {
			this.initButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void initButton() {
		this.setIcon(normalIcon);
		this.setDisabledIcon(disabledIcon);
		this.setPressedIcon(pressedIcon);
		this.setRolloverIcon(rolloverIcon);
	}
}
