package com.ixdaria.obc.ui;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Moves a window without a title bar by dragging it anywhere the adapter listens on.
 */
public class DragMoveAdapter extends MouseAdapter
{
	private Window window;
	private Point pressedAt;

	public DragMoveAdapter(Window window)
	{
		this.window = window;
	}

	public void mousePressed(MouseEvent e)
	{
		pressedAt = e.getPoint();
	}

	public void mouseReleased(MouseEvent e)
	{
		pressedAt = null;
	}

	public void mouseDragged(MouseEvent e)
	{
		if (pressedAt == null)
		{
			return;
		}
		Point location = window.getLocation();
		window.setLocation(location.x + e.getX() - pressedAt.x, location.y + e.getY() - pressedAt.y);
	}
}
