package com.ixdaria.obc.ui.component.panel.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards every item change of the no-encryption box to a JOBMEncryptionEditor.
 */
class NoEncryptionItemListener implements ItemListener
{
	private final JOBMEncryptionEditor editor;

	NoEncryptionItemListener(JOBMEncryptionEditor editor)
	{
		this.editor = editor;
	}

	public void itemStateChanged(ItemEvent e)
	{
		JOBMEncryptionEditor.dispatchNoEncryptionChanged(editor, e);
	}
}
