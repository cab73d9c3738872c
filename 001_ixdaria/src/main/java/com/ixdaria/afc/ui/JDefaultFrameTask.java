package com.ixdaria.afc.ui;

import com.ixdaria.backup.UiTask;

/**
 * Task that runs the action of its owning frame.
 */
class JDefaultFrameTask extends UiTask
{
	private final JDefaultFrame frame;

	/**
	 * frame must not be null, since runFrameAction calls it directly.
	 */
	JDefaultFrameTask(JDefaultFrame frame)
	{
		super();

		this.frame = frame;
	}

	public void runFrameAction()
	{
		frame.runAction();
	}
}
