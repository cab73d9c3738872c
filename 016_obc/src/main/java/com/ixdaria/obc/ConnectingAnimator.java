/*
 * Animates a connecting message in a ConnectDialog on its own thread, rewriting the dialog's
 * statusLabel every 100 ms until stopAnimation sets the stop flag.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.Sleeper;

class ConnectingAnimator extends Thread
{
	volatile boolean stopped;

	Sleeper sleeper;

	long delayMillis;

	String connectingText;

	private final ConnectDialog owner;

	ConnectingAnimator(ConnectDialog owner)
	{
		this.owner = owner;
		stopped = false;
		sleeper = new Sleeper();
		delayMillis = 100; // milliseconds
		connectingText = ClientGui.resources.getString("CONNECTING_TO_SERVER_MSG");
	}

	public final void run()
	{
		int i = 0;
		while (!stopped)
		{
			String status = connectingText;
			if (i != 0)
			{
				// The current text is read back from the label, so each step extends whatever the
				// label shows at that moment.
				String current = owner.statusLabel.getText();
				status = new StringBuffer().append(current).append(" .").toString();
			}

			owner.statusLabel.setText(status);
			sleeper.sleep(delayMillis);
			i++;
			// The counter cycles 0 to 5: at 0 the label is reset to the base text, and at 1 to 5
			// one more " ." is appended, so the text grows to five dots and restarts about every
			// 600 ms.
			i = i % 6;
		}
	}

	public final void startAnimation()
	{
		start();
	}

	public final void stopAnimation()
	{
		stopped = true;
		sleeper.wakeUp();
	}

}
