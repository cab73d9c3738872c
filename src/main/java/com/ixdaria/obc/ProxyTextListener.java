package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tells the proxy settings panel that the host typed into its host box changed.
 */
class ProxyTextListener implements DocumentListener
{
	private final ProxySettingsPanel owner;

	ProxyTextListener(ProxySettingsPanel owner)
	{
		this.owner = owner;
	}

	public final void insertUpdate(DocumentEvent e)
	{
		ProxySettingsPanel.onHostEdited(owner, e);
	}

	public final void removeUpdate(DocumentEvent e)
	{
		ProxySettingsPanel.onHostEdited(owner, e);
	}

	public final void changedUpdate(DocumentEvent e)
	{
		ProxySettingsPanel.onHostEdited(owner, e);
	}
}
