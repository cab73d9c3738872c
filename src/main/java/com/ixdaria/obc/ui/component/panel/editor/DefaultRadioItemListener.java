package com.ixdaria.obc.ui.component.panel.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards every item change of the Default choice to a JOBMEncryptionEditor.
 */
class DefaultRadioItemListener implements ItemListener
{
	private final JOBMEncryptionEditor editor;

	DefaultRadioItemListener(JOBMEncryptionEditor editor)
	{
		this.editor = editor;
	}

	public void itemStateChanged(ItemEvent e)
	{
		JOBMEncryptionEditor.dispatchDefaultRadioChanged(editor, e);
	}
}
