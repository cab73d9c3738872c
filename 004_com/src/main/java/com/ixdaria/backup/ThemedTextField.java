/*
 * A text field with a fixed Dialog font, no opaque background, set text and selection colours, and
 * no border. Setup errors are printed rather than thrown.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.border.Border;

public class ThemedTextField
	extends JTextField
{
	private final ThemeSettings theme;

	public ThemedTextField(ThemeSettings theme, String text, int columns)
	{
		super(text, columns);
		this.theme = theme;
		initialize();
	}

	private final void initialize()
	{
		try
		{
			initAppearance();
			initColors();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initAppearance()
	{
		setFont(new Font("Dialog", 0, 12));
		setOpaque(false);
	}

	private final void initColors()
	{
		setForeground(Color.black);
		setDisabledTextColor(ColorUtil.parseHex("A0A0A0"));
		setSelectedTextColor(Color.white);
		setSelectionColor(ColorUtil.parseHex("0C4A7E"));
	}

	public final void setText(String text)
	{
		// Passing the current text again returns early, so the document is left untouched and no
		// change is made.
		if (getText().equals(text)) return;

		super.setText(text);
	}

	/**
	 * Discards every border, including any border the look and feel tries to install.
	 */
	public final void setBorder(Border border)
	{
	}
}
