/*
 * Console thread that redraws one line every 20 ms while running is true. It prints the frame and
 * asterisks, then returns to the line start and prints the frame again. running is volatile, so a
 * false set from another thread ends the loop.
 */
package com.ixdaria.backup;

class ProgressSpinner extends Thread
{
	ProgressSpinner(ProgressStatus progressStatus)
	{
		status = progressStatus;
		running = true;
	}

	public final void run()
	{
		while(running) 
		{
			String line = (new StringBuffer()).append("\r").append(status.getFrame()).append("*******************").toString();
			line = (new StringBuffer()).append(line).append("\r").append(status.getFrame()).toString();
			System.out.print(line);
			System.out.flush();
			try
			{
				sleep(20L);
			}
			catch(InterruptedException e) { }
		}
	}

	volatile boolean running;
	private final ProgressStatus status;
}
