/*
 * A south-pointing gradient arrow button for a styled combo box UI, given a 2-pixel button border
 * on each side at construction.
 */
package com.ixdaria.obc;

import javax.swing.SwingConstants;

public class ScrollPanel extends GradientArrowButton
{  
	private final StyledComboBoxUI owner;

	/**
	 * Creates a button pointing south.
	 */  
	public ScrollPanel(StyledComboBoxUI comboBox)
	{
		super(SwingConstants.SOUTH);
		owner = comboBox;

		// A failure while setting the border is printed and swallowed, so construction still
		// completes.
		try
		{
			configureComponent();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private final void configureComponent()
	{
		setBorder(new ButtonBorder(this, 2, 2, 2, 2));
	}
}
