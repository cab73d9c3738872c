package com.ixdaria.obc.ui.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * A text and icon button that hands its clicks to onButtonClick.
 */
public class JIconTextButton extends JTextIconButton
{
	public JIconTextButton(String text, Icon icon)
	{
		super(text, icon);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onButtonClick(e);
			}
		});
	}

	protected void onButtonClick(ActionEvent theEvent)
	{
	}

	public void setLabelText(String text)
	{
		setText(text);
	}
}
