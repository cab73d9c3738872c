/*
 * Text field for a ComboEditor with a fixed plain 12-point Dialog font, a transparent background
 * and set text and selection colors; style errors are printed, not thrown.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.border.Border;

public class StyledTextField extends JTextField
{
	private final ComboEditor owner;

	public StyledTextField(ComboEditor owner, String text, int columns)
	{
		super(text, columns);
		
		this.owner = owner;

		initialize();
	}

	private final void initialize()
	{
		try
		{
			initFont();
			initColors();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private final void initFont()
	{
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setOpaque(false);
	}

	private final void initColors()
	{
		setForeground(Color.black);
		setDisabledTextColor(ColorUtil.fromHex("A0A0A0"));
		setSelectedTextColor(Color.white);
		setSelectionColor(ColorUtil.fromHex("0C4A7E"));
	}

	/**
	 * Equal text is not set again, so no document change happens; null still reaches
	 * super.setText.
	 */
	public final void setText(String text)
	{
		if (getText().equals(text))
		{
			return;
		}

		super.setText(text);
	}

	/**
	 * Discards every border, including any the look and feel installs.
	 */
	public final void setBorder(Border border) { }
}
