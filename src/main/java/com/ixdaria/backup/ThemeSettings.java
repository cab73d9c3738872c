package com.ixdaria.backup;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * The editor of a GradientComboBox: a borderless, transparent ThemedTextField, so the box's own
 * gradient shows behind the text.
 */
public class ThemeSettings extends BasicComboBoxEditor
{
	protected JTextField createEditorComponent()
	{
		return new ThemedTextField(this, "", 9);
	}
}
