/*
 * A right-aligned row for a window's header: the language label, five pixels from the chooser,
 * whose choice sets the UI language.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.JLanguageComboBox;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The language label and chooser of a window's header.
 */
public class JLanguagePanel extends JPanel
{
	JIxdariaLabel jLanguageLabel = new JIxdariaLabel(UIResources.resources.getMessage("LANGUAGE") + " :");
	JLanguageComboBox jLanguageComboBox = new JLanguageComboBox();

	public JLanguagePanel()
	{
		super(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		setOpaque(false);
		add(jLanguageLabel);
		add(jLanguageComboBox);
	}

	public void setLanguage(String language)
	{
		// Moving the chooser to a different listed code also fires its listener, which sets that
		// language in UIResources.
		jLanguageComboBox.setLanguage(language);
	}
}
