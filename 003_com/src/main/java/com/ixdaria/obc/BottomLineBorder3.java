package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder3
  extends EmptyBorder
{
  private final CheckGroup owner;
  
  public BottomLineBorder3(CheckGroup paramCheckGroup)
  {
    // Reserves 9 pixels at the bottom. The line is drawn 5 pixels above the bottom edge, inside
    // that inset.
    super(0, 0, 9, 0);
    this.owner = paramCheckGroup;
  }
  
  public final void paintBorder(Component paramComponent, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    Color localColor = paramGraphics.getColor();
    
    paramGraphics.setColor(this.owner.lineColor);
    paramGraphics.translate(paramInt1, paramInt2);
    paramGraphics.drawLine(0, paramInt4 - 5, paramInt3 - 1, paramInt4 - 5);
    // Undoes the translate and restores the colour so later painting on this Graphics is
    // unaffected.
    paramGraphics.translate(-paramInt1, -paramInt2);
    paramGraphics.setColor(localColor);
  }
}
