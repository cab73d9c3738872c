/*
 * Bordered header panel that paints the shared header image and forwards clicks to
 * BackgroundConfig.onHeaderClicked for its owner.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

class ImageHeaderPanel extends AbstractBorderedPanel
{
	private final BackgroundConfig owner;

	ImageHeaderPanel(final BackgroundConfig owner)
	{
		this.owner = owner;
	}

	public final void onClick(final MouseEvent mouseevent)
	{
		BackgroundConfig.onHeaderClicked(owner);
	}

	protected final void paintComponent(final Graphics gc)
	{
		Insets insets = getInsets();
		Rectangle bounds = getBounds();
		Color previousColor = gc.getColor();

		// Fills the full bounds with the background colour first, then restores the previous
		// colour so later painting is unaffected.
		gc.setColor(getBackground());
		gc.fillRect(0, 0, bounds.width, bounds.height);
		gc.setColor(previousColor);

		if(BackgroundConfig.getHeaderImage() != null)
		{
			// The image is scaled into a fixed 194 by 55 box at the inset origin; nothing is drawn
			// when no header image is set.
			gc.drawImage(
				BackgroundConfig.getHeaderImage(),
				insets.left,
				insets.top,
				194,
				55,
				this);
		}

		super.paintComponent(gc);
	}
}
