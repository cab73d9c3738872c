package com.ixdaria.backup;

class ProgressSpinner extends Thread
{
	ProgressSpinner(ProgressStatus progressstatus)
	{
		status = progressstatus;
		running = true;
	}

	/**
	 * Redraws every 20 ms until running is set false; interrupts do not end the loop. The leading
	 * \r and the asterisks overwrite the previous line before the frame is printed again.
	 */
	public final void run()
	{
		while(running) 
		{
			String s = (new StringBuffer()).append("\r").append(status.getFrame()).append("*******************").toString();
			s = (new StringBuffer()).append(s).append("\r").append(status.getFrame()).toString();
			System.out.print(s);
			System.out.flush();
			try
			{
				sleep(20L);
			}
			catch(InterruptedException interruptedexception) { }
		}
	}

	volatile boolean running;
	private final ProgressStatus status;
}
