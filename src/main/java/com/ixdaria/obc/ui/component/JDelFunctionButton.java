package com.ixdaria.obc.ui.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * The small button next to a list that removes the selected item, drawn with the btn_del images; a click runs
 * performButtonAction.
 */
public abstract class JDelFunctionButton extends JButton
{
	public JDelFunctionButton()
	{
		super(new ImageIcon(JDelFunctionButton.class.getResource("/images/btn_del_default.gif")));
		setRolloverIcon(new ImageIcon(JDelFunctionButton.class.getResource("/images/btn_del_rollover.gif")));
		setPressedIcon(new ImageIcon(JDelFunctionButton.class.getResource("/images/btn_del_pressed.gif")));
		setDisabledIcon(new ImageIcon(JDelFunctionButton.class.getResource("/images/btn_del_disabled.gif")));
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
