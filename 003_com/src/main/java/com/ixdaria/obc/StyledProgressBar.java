/*
 * A progress bar whose constructor installs a padding border, painted text, its own UI, a 12-point
 * Dialog font and fixed colours, after the field initialisers have built the border and UI around
 * this bar. Layout sees fixed insets and a fixed preferred height.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * This subclass of AnimatedProgressBar has a simpler, default viewing style
 *
 * @see AnimatedProgressBar
 */
public class StyledProgressBar extends AnimatedProgressBar
{
	protected Color textColor = Color.black; // Default text color
	protected Color backgroundColor = Color.white; // Default background color
	protected Color borderColor = ColorUtil.fromHex("B1B1B1");
	protected int preferredHeight = 19; //Default bar height
	
	protected Insets insets = new Insets(0, 1, 0, 1);
	protected EmptyBorder padding = new HighlightBorder3(this, 2, 4, 2, 4);
	
	protected BasicProgressBarUI progressUi = new StyledProgressBarUI(this);
	
	public StyledProgressBar(Window parent)
	{
		super(parent);
			
		setBorder(padding);
 		setStringPainted(true);
 		setUI(progressUi);
		setValue(0);
		
		setFont(new Font("Dialog", Font.PLAIN, 12));
		applyColors();
	}
	
	private final void applyColors()
	{
		setBackground(ColorUtil.fromHex("DCDCDA"));
		setForeground(ColorUtil.fromHex("0057B6"));
	}
	
	/**
	 * Returns the insets field itself, ignoring the border, so a caller that changes the returned
	 * object changes later layouts.
	 */
	public final Insets getInsets(){
		return insets;
	}
	
	public final Insets getInsets(Insets in){
		return insets;
	}
	
	/**
	 * Keeps the superclass width and replaces only the height, which defaults to 19; a negative
	 * value given to setPreferredHeight returns the superclass size unchanged.
	 */
	public final Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (preferredHeight < 0)
			return d;
		d.height = preferredHeight;
		return d;
	}
		
	public final void setPreferredHeight(int ph)
	{
		preferredHeight = ph;
	}	
	
}	
// End of class StyledProgressBar
