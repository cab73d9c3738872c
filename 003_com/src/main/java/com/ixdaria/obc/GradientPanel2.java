package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The panel that contains the gradient background of the header bar. It's really just a custom
 * JPanel that paints the gradient.
 */
class GradientPanel2 extends JPanel
{
	private final HeaderBarPanel owner;

	/**
	 * Constructs the instance of <code>GradientPanel2</code>.
	 */
	GradientPanel2(HeaderBarPanel owner)
	{
		super();

		this.owner = owner;
	}

	/**
	 * Overrides getPreferredSize() to change the preferred size of the panel
	 */
	public final
	Dimension getPreferredSize()
	{
		Dimension originalPreferredSize = super.getPreferredSize();

		// A negative header height keeps the layout's preferred height; otherwise only the height
		// is overridden.
		if (owner.headerHeight < 0)
		{
			return originalPreferredSize;
		}

		originalPreferredSize.height = owner.headerHeight;
		return originalPreferredSize;
	}

	/**
	 * @override paintComponent in class javax.swing.JComponent
	 */
	protected final
	void paintComponent(Graphics g)
	{
		Graphics2D offg = (Graphics2D)g;
		int width       = getWidth();
		int height      = getHeight();
		// Example: height 23 gives midY 10, so the separator color fills rows 1 to 20 and the
		// gradient covers rows 11 to 20. Heights under 5 give midY below 1 and get only the flat
		// fill.
		int midY        = (height - 3) / 2;
		offg.setColor(owner.separatorColor);
		// Leaves a one pixel margin on the left, top and right, and two rows at the bottom.
		offg.fillRect(1, 1, width - 2, height - 3);

		// we dont paint the gradient if height is too thin
		if (midY >= 1)
		{
			offg.setPaint(new GradientPaint(     // we'll be painting two colors
				1.0f, (float)(midY + 1),      // start: first color
				owner.hoverColor,
				1.0f, (float)(height - 3),   // end: second color
				owner.labelColor,
				false
			));

			offg.fillRect(1, midY + 1, width - 2, height - midY - 3);
		}

		super.paintComponent(g);
	}
}
