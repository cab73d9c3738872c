package com.ixdaria.obc.ui.component;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button of a settings dialog's left-hand list of pages; the active one, the page shown, is
 * drawn in bold. A click runs performButtonAction.
 */
public abstract class JSettingCtrlButton extends JButton
{
	private boolean active = false;

	public JSettingCtrlButton(String text, Icon icon)
	{
		super(text, icon);
		setHorizontalAlignment(SwingConstants.LEFT);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				performButtonAction();
			}
		});
	}

	public void setActive(boolean active)
	{
		this.active = active;
		setFont(getFont().deriveFont(active ? Font.BOLD : Font.PLAIN));
	}

	public boolean isActive()
	{
		return active;
	}

	protected abstract void performButtonAction();
}
