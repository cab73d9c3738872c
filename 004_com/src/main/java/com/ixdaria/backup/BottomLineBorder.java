/*
 * Border that keeps EmptyBorder's insets but paints one line along its bottom edge, in the owning
 * ShortcutPanel's panelBackground colour, read again at each paint.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

class BottomLineBorder
extends EmptyBorder
{
	private final ShortcutPanel owner;

	BottomLineBorder(ShortcutPanel paramObsLF, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		super(paramInt1, paramInt2, paramInt3, paramInt4);

		this.owner = paramObsLF; }

	public final void paintBorder(Component paramComponent, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		Color localColor = paramGraphics.getColor();
		paramGraphics.setColor(this.owner.panelBackground);
		paramGraphics.translate(paramInt1, paramInt2);

		// Row height - 1 is the last row inside the border area; the translate and colour are
		// undone afterwards so later painting on the shared Graphics is unchanged.
		paramGraphics.drawLine(0, paramInt4 - 1, paramInt3 - 1, paramInt4 - 1);

		paramGraphics.translate(-paramInt1, -paramInt2);
		paramGraphics.setColor(localColor);
	}
}
