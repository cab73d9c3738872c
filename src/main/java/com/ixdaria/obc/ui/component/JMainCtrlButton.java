package com.ixdaria.obc.ui.component;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A large button of the main window drawn over its own background image (none when the image
 * is null); a click runs performButtonAction.
 */
public abstract class JMainCtrlButton extends JMainHeaderCtrlButton
{
	private final Image bgImage;

	public JMainCtrlButton(Image bgImage)
	{
		super();
		this.bgImage = bgImage;
	}

	protected void paintComponent(Graphics g)
	{
		if (bgImage != null)
			g.drawImage(bgImage, 0, 0, getWidth(), getHeight(), null);
		super.paintComponent(g);
	}
}
