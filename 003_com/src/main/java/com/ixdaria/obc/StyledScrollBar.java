/*
 * Scroll bar that installs ImageScrollBarUI from both constructors.
 */
package com.ixdaria.obc;

import javax.swing.JScrollBar;

public class StyledScrollBar extends JScrollBar
{
	public StyledScrollBar( int orientation )
	{
		super( orientation );
		initialize();
	}

	public StyledScrollBar()
	{
		super();
		initialize();
	}

	/**
	 * A failure while setting the UI is printed and ignored, so the bar keeps its default look.
	 */
	private final void initialize()
	{
		try
		{
			setCustomUi();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private final void setCustomUi()
	{
		setUI( new ImageScrollBarUI() );
	}
}
