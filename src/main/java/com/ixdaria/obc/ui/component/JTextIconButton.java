package com.ixdaria.obc.ui.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button with a text and an icon. Given the icon first, the icon is shown left of the text;
 * given the text first, the icon is shown right of it.
 */
public class JTextIconButton extends JButton
{
	public JTextIconButton(Icon icon, String text)
	{
		super(text, icon);
		setHorizontalTextPosition(SwingConstants.TRAILING);
		addClickHandler();
	}

	public JTextIconButton(String text, Icon icon)
	{
		super(text, icon);
		setHorizontalTextPosition(SwingConstants.LEADING);
		addClickHandler();
	}

	private void addClickHandler()
	{
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				JTextIconButton.this.mouseClicked(e);
			}
		});
	}

	/**
	 * A click on the button; buttons that act on it override this.
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	public void setButtonText(String text)
	{
		setText(text);
	}

	public void setButtonIcon(Icon icon)
	{
		setIcon(icon);
	}
}
