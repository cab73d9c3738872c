package com.ixdaria.obc.ui.component.panel;

import javax.swing.JPanel;

/**
 * The place of the announcements under the summary. No announcement source is set up here, so
 * a refresh leaves it empty.
 */
public class JAdPanel extends JPanel
{
	public JAdPanel()
	{
		setOpaque(false);
	}

	/**
	 * Removes the announcements shown.
	 */
	public void reset()
	{
		removeAll();
	}

	public void refresh()
	{
		revalidate();
		repaint();
	}
}
