package com.ixdaria.afc.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Keeps the hover and press state of a JHoverButton and clicks it: a press and a release while
 * the mouse stays over the enabled button calls its handleMouse.
 */
public class HoverButtonMouseListener extends MouseAdapter
{
	private final JHoverButton button;

	/** Whether the mouse is over the button, whatever its enabled and hover state. */
	private boolean inside = false;

	public HoverButtonMouseListener(JHoverButton button)
	{
		this.button = button;
	}

	public void mouseEntered(MouseEvent e)
	{
		inside = true;
		if (!button.isEnabled() || !button.isHoverEnabled())
			return;
		button.hovered = true;
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.repaint();
	}

	public void mouseExited(MouseEvent e)
	{
		inside = false;
		button.hovered = false;
		button.pressed = false;
		button.setCursor(Cursor.getDefaultCursor());
		button.jTextLabel.setForeground(button.isEnabled() ? button.textColor : button.disabledTextColor);
		button.revalidate();
		button.repaint();
	}

	public void mousePressed(MouseEvent e)
	{
		if (!button.isEnabled())
			return;
		button.pressed = true;
		button.jTextLabel.setForeground(button.pressedTextColor);
		button.revalidate();
		button.repaint();
	}

	public void mouseReleased(MouseEvent e)
	{
		if (!button.isEnabled())
			return;
		boolean click = button.pressed && inside;
		button.pressed = false;
		button.jTextLabel.setForeground(button.textColor);
		button.revalidate();
		button.repaint();
		if (click)
			button.handleMouse(e);
	}
}
