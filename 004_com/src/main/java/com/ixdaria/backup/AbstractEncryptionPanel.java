package com.ixdaria.backup;

import com.ixdaria.obc.ValidatedPanel;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class AbstractEncryptionPanel extends ValidatedPanel {
	/**
	 * Loaded once per class from an absolute classpath path through the class named
	 * com.ixdaria.obc.js; if that class is missing, NoClassDefFoundError is thrown.
	 */
	protected static final Icon encryptionIcon = new ImageIcon((AbstractEncryptionPanel.selfClass == null ? (AbstractEncryptionPanel.selfClass = loadClass("com.ixdaria.obc.js")) : AbstractEncryptionPanel.selfClass).getResource("/images/subtitle_encryption.png"));
	static Class selfClass;

	public abstract CryptoSettings createEditor();

	static final Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
