package com.ixdaria.obc.ui.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
		initComponent();
	}

	public JTextIconButton(String text, Icon icon)
	{
		super(text, icon);
		setHorizontalTextPosition(SwingConstants.LEADING);
		addClickHandler();
		initComponent();
	}

	private void addClickHandler()
	{
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				JTextIconButton.this.mouseClicked(e);
				if (isEnabled())
				{
					onClick(e);
				}
			}

			public void mouseEntered(MouseEvent e)
			{
				processMouseEntered(e);
			}

			public void mouseExited(MouseEvent e)
			{
				processMouseExited(e);
			}
		});
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				processActionPerformed(e);
				doAction();
				doButtonClick();
			}
		});
	}

	/**
	 * Runs once the button is built; buttons that change their look override it.
	 */
	protected void initComponent()
	{
	}

	/**
	 * A press of the button (mouse or keyboard); buttons that act on it override this.
	 */
	protected void processActionPerformed(ActionEvent e)
	{
	}

	/**
	 * What a press of the button does (mouse or keyboard); buttons that act on it override this.
	 */
	protected void doAction()
	{
	}

	/**
	 * Also what a press of the button does (mouse or keyboard), under the name other buttons use.
	 */
	protected void doButtonClick()
	{
	}

	/**
	 * Returns whether the button took the event; by default it leaves the look to the button.
	 */
	protected boolean processMouseEntered(MouseEvent e)
	{
		return false;
	}

	protected boolean processMouseExited(MouseEvent e)
	{
		return false;
	}

	/**
	 * Shows or hides the text beside the icon.
	 */
	public void setPaintTextEnabled(boolean enabled)
	{
		if (!enabled)
		{
			// the action command keeps the text for showing it again
			setActionCommand(getText());
		}
		setText(enabled ? getActionCommand() : "");
	}

	/**
	 * A click on the button; buttons that act on it override this.
	 */
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * A mouse click on the button while it is enabled; buttons that act on it override this.
	 */
	public void onClick(MouseEvent e)
	{
	}

	public void setButtonText(String text)
	{
		setText(text);
	}

	public void setCaption(String text)
	{
		setText(text);
	}

	public void setLabelText(String text)
	{
		setText(text);
	}

	public void setButtonIcon(Icon icon)
	{
		setIcon(icon);
	}
}
