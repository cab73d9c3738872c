package com.ixdaria.backup;

import javax.swing.SwingUtilities;

/**
 * A task whose action touches the user interface: run() hands the action to the event dispatch
 * thread, or runs it at once when called there.
 */
public abstract class UiTask implements Runnable
{
	public UiTask()
	{
	}

	public abstract void runFrameAction();

	public void run()
	{
		if (SwingUtilities.isEventDispatchThread())
			runFrameAction();
		else
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					runFrameAction();
				}
			});
	}
}
