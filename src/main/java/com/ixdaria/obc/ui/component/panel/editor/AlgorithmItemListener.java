package com.ixdaria.obc.ui.component.panel.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards every item change of the algorithm choice to a JOBMEncryptionEditor.
 */
class AlgorithmItemListener implements ItemListener
{
	private final JOBMEncryptionEditor editor;

	AlgorithmItemListener(JOBMEncryptionEditor editor)
	{
		this.editor = editor;
	}

	public void itemStateChanged(ItemEvent e)
	{
		JOBMEncryptionEditor.dispatchAlgorithmStateChanged(editor, e);
	}
}
