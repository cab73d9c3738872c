/*
 * Fills the panel with the owner's background colour when one is set, tiles the shared background
 * image over it, then lets JPanel paint.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class TiledBackgroundPanel extends JPanel
{
	private final BackgroundConfig owner;

	TiledBackgroundPanel(BackgroundConfig owner)
	{
		this.owner = owner;
	}

	protected final void paintComponent(Graphics g)
	{
		Rectangle r = new Rectangle(getSize());

		g.translate(r.x, r.y);

		if (this.owner.backgroundColor != null) {
			Color oldColor = g.getColor();
			g.setColor(this.owner.backgroundColor);
			g.fillRect(0, 0, r.width, r.height);
			g.setColor(oldColor);
		}

		if (BackgroundConfig.getBackgroundImage() != null) {
			int imgWidth = BackgroundConfig.getBackgroundImage().getWidth(this);
			int imgHeight = BackgroundConfig.getBackgroundImage().getHeight(this);

			// Tiles step by the image size while within the panel, so edge tiles may be clipped:
			// width 250 with 100-pixel images draws columns 0, 100 and 200.
			if ((imgWidth > 0) && (imgHeight > 0)) {
				for (int i = 0; i <= r.width; i += imgWidth) {
					for (int j = 0; j <= r.height; j += imgHeight) {
						g.drawImage(BackgroundConfig.getBackgroundImage(), i, j, this);
					}

				}

			}

		}

		g.translate(-r.x, -r.y);

		super.paintComponent(g);
	}
}
