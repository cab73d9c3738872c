/*
 * Right-aligned row holding a language label and a language combo. The constructor lays out the
 * row, hides it when the custom config hides the language choice, and colours the label from the
 * theme. It also registers a LanguageChangeListener, and refreshLabel reloads the label text. A
 * failure in any step is printed, and the steps after it are skipped.
 */
package com.ixdaria.backup;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class LanguagePanel extends JPanel
{
	FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 5, 0);

	HeightLabel languageLabel  = new HeightLabel(Messages.UI.getString("LANGUAGE") + " :");
	LanguageCombo languageCombo = new LanguageCombo();

	public LanguagePanel()
	{
		try
		{
			initLayout();
			hideIfDisabled();
			applyForeground();
			registerListener();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		setLayout(layout);
		// The negative side insets cancel the 5-pixel gap that FlowLayout leaves at each edge.
		setBorder(BorderFactory.createEmptyBorder(0, -5, 0, -5));
		setOpaque(false);

		add(languageLabel);
		add(languageCombo);
	}

	private final void hideIfDisabled()
	{
		XmlSettings settings = ClientContext.getCurrent().getCustomConfig();

		if (settings != null && settings.isLanguageHidden())
		{
			setVisible(false);
		}
	}

	private final void applyForeground()
	{
		ColorScheme cs = ThemeManager.getColorScheme();

		if (cs != null)
		{
			languageLabel.setForeground(cs.getLabelColor());
		}
	}

	private final void registerListener()
	{
		FontDefaults.changeNotifier.addListener(new LanguageChangeListener(this));
	}

	protected final void refreshLabel()
	{
		languageLabel.setText(Messages.UI.getString("LANGUAGE") + " :");
	}
}
