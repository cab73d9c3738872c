package com.ixdaria.backup;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stops the animation of the progress bar when its window is closed.
 */
class ProgressBarWindowListener extends WindowAdapter
{
	private final AnimatedProgressBar progressBar;

	ProgressBarWindowListener(AnimatedProgressBar progressBar)
	{
		this.progressBar = progressBar;
	}

	public final void windowClosing(WindowEvent event)
	{
		progressBar.setAnimating(false);
	}
}
