/*
 * Thread that redraws the splash screen's connecting message every 100 ms, adding a dot each tick,
 * until stopAnimation sets running.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.util.Sleeper;

/**
 * Animates the connecting message on the splash screen.
 */
class SplashAnimator extends Thread
{
	volatile boolean running = false;

	Sleeper timer = new Sleeper();
	
	long delay = 100;
	
	String message = Messages.messages.getMessage("CONNECTING_TO_SERVER_MSG");

	private final JSplashScreen splashScreen;
	
	SplashAnimator(JSplashScreen splashScreen)
	{
		this.splashScreen = splashScreen;
	}

	public void run()
	{
		int count = 0;
		
		while (!running)
		{
			String msg = message;

			if (count != 0)
				msg = this.splashScreen.jMsgLabel.getText() + " ."; 								

			this.splashScreen.jMsgLabel.setText(msg);
			timer.sleep(delay);
			
			count ++;
			// Cycles 0 to 5: the plain message, then five ticks each adding " .", then back to the
			// plain message.
			count = count % 6;
		}
	}

	public void startAnimation()
	{
		start();
	}

	public void stopAnimation()
	{
		running = true;
		timer.wakeUp();
	}
}
