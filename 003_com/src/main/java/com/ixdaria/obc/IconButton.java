package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * IconButton Implementation
 */
public abstract class IconButton extends JButton
{
	/** The size of the button. */
	protected static Dimension preferredSize = new Dimension(19, 19);

	/**
	 * Constructor
	 */
	public IconButton()
	{
		// Any exception from setup is printed and swallowed, so the button is still constructed.
		try
		{
			initButton();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Get the button ready to be used.
	 */
	private void initButton()
	{
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setContentAreaFilled(false);
		addActionListener(new ActionHandler3(this));
	}

	/**
	 * Abstract method to run when the button is pressed.
	 */
	public abstract void onAction(ActionEvent ae);

	/**
	 * Button size
	 */
	public final Dimension getPreferredSize()
	{
		// Returns the shared static Dimension. Every IconButton reports this same object, so
		// changing it affects all of them.
		return preferredSize;
	}

	/**
	 * Ignores the caption; the button shows no text.
	 */
	public final void setText(String a_s)
	{
	}

}
