package com.ixdaria.obc.ui.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * The small button next to a list that adds an item, drawn with the btn_add images; a click runs
 * performButtonAction.
 */
public abstract class JAddFunctionButton extends JButton
{
	public JAddFunctionButton()
	{
		super(new ImageIcon(JAddFunctionButton.class.getResource("/images/btn_add_default.gif")));
		setRolloverIcon(new ImageIcon(JAddFunctionButton.class.getResource("/images/btn_add_rollover.gif")));
		setPressedIcon(new ImageIcon(JAddFunctionButton.class.getResource("/images/btn_add_pressed.gif")));
		setDisabledIcon(new ImageIcon(JAddFunctionButton.class.getResource("/images/btn_add_disabled.gif")));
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

	protected abstract void performButtonAction();
}
