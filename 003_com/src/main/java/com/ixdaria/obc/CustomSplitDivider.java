/*
 * Split-pane divider that fills its whole bounds with the owning ColoredSplitPaneUI's dividerColor
 * on every paint. The color is read fresh each time, so a changed color shows on the next repaint,
 * and the Graphics color is put back afterwards.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

class CustomSplitDivider extends BasicSplitPaneDivider
{
    private final ColoredSplitPaneUI owner;
    
    CustomSplitDivider(ColoredSplitPaneUI uiDelegate, BasicSplitPaneUI theUI)
    {
        super(theUI);
        this.owner = uiDelegate;
    }
    
    public final void paint(Graphics g)
    {
        Dimension size = this.getSize();
        
        Color oldColor = g.getColor();
        g.setColor(owner.dividerColor);
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(oldColor);
    }
}
