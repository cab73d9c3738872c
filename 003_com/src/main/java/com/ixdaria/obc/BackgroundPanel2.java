/*
 * Paints a panel's background from its owning dialog: a solid fill when owner.panelColor is set,
 * then, when owner.opaque is true, an image tiled from the top-left corner, and last the normal
 * JPanel painting. The image is held in static BaseDialog fields, so every instance shares one
 * copy of it.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * The panel class to use if custom background is required
 */
class BackgroundPanel2 extends JPanel
{	
	private final BaseDialog owner;
	
	BackgroundPanel2(BaseDialog owner)
	{
		this.owner = owner;
	}
	
	protected final void paintComponent(Graphics g)
	{				
		Rectangle rect = getBounds();
 
		g.translate(rect.x, rect.y);
		
		if (owner.panelColor != null)
		{
			Color oldColor = g.getColor();
			
			g.setColor(owner.panelColor);
			
			g.fillRect(0, 0, rect.width, rect.height);
			
			g.setColor(oldColor);			
		}
		
		if (owner.opaque)
		{
			long generalBgLoadTime = IconLoader.getLoadTime();
			
			// Fetches the image again only when IconLoader reports a load time other than the one
			// stored with it.
			if (BaseDialog.imageTimestamp != generalBgLoadTime)
			{
				BaseDialog.backgroundImage = IconLoader.getGeneralBg();
				
				BaseDialog.imageTimestamp = generalBgLoadTime;
			}
			
			if (BaseDialog.backgroundImage != null)
			{				
				int width = BaseDialog.backgroundImage.getWidth(this);
				int height = BaseDialog.backgroundImage.getHeight(this);
				
	 			if (width > 0 && height > 0)
				{	 				
	 				// Using <= also draws a tile at the far edge; for example, width 100 on a
	 				// 200-wide panel draws at x = 0, 100 and 200.
	 				for (int x = 0; x <= rect.width; x += width)
	 				{	 					
	 					for (int y = 0; y <= rect.height; y += height)
	 					{	 						
	 						g.drawImage(BaseDialog.backgroundImage, x, y, this);
	 					}
	 				}
				}
			}
		}
				
		g.translate(-rect.x, -rect.y);

		super.paintComponent(g);
	}	
}
