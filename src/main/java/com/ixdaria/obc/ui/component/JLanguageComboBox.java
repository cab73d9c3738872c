package com.ixdaria.obc.ui.component;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.obc.ui.UIResources;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The languages the client speaks, each under its own name. Choosing one switches the messages
 * of the windows to it.
 */
public class JLanguageComboBox extends JIxdariaComboBox
{
	private final String[] codes = UIResources.getSupportLanguages();

	public JLanguageComboBox()
	{
		super();
		for (int i = 0; i < codes.length; i++)
		{
			addItem(UIResources.getLanguageNativeName(i));
		}
		setLanguage(UIResources.getLanguage());
		addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					UIResources.setLanguage(getLanguage());
				}
			}
		});
	}

	/**
	 * The code of the chosen language, e.g. "en".
	 */
	public String getLanguage()
	{
		int index = getSelectedIndex();
		return (index < 0) ? null : codes[index];
	}

	/**
	 * An unknown code leaves the choice as it is.
	 */
	public void setLanguage(String language)
	{
		for (int i = 0; i < codes.length; i++)
		{
			if (codes[i].equals(language))
			{
				setSelectedIndex(i);
				return;
			}
		}
	}
}
