package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A text button drawn as a link: an optional icon and a FieldLabel that paints the text in the
 * colour of the button's state, underlined while the mouse is over it. ButtonMouseHandler keeps
 * the mouse state (hovered, armed) and calls handleRelease when the button is released over it.
 */
public abstract class ToggleButton extends JPanel
{
	protected Color normalColor = ColorUtil.fromHex("1F5FAF");
	protected Color pressedColor = ColorUtil.fromHex("E05A00");
	protected Color disabledColor = Color.gray;

	protected boolean linkStyle = true;
	protected boolean interactive = true;
	protected boolean underlined = true;

	/** Set by the mouse handler. */
	boolean hovered;
	boolean armed;

	/** The state the label paints; taken from the mouse state each time the button is redrawn. */
	boolean rollover;
	boolean pressed;

	protected FieldLabel textLabel;

	public ToggleButton(String text, Icon icon)
	{
		super(new BorderLayout(4, 0));
		setOpaque(false);
		textLabel = new FieldLabel(this, text);
		if (icon != null)
		{
			add(new JLabel(icon), BorderLayout.WEST);
		}
		add(textLabel, BorderLayout.CENTER);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new ButtonMouseHandler(this));
	}

	public void updateUI()
	{
		rollover = hovered;
		pressed = armed;
		super.updateUI();
		repaint();
	}

	public void setTextColor(Color color)
	{
		normalColor = color;
		repaint();
	}

	public boolean isLinkStyle()
	{
		return linkStyle;
	}

	public boolean isInteractive()
	{
		return interactive;
	}

	/**
	 * The click: the mouse was pressed and released over the button.
	 */
	protected abstract void handleRelease(MouseEvent e);
}
