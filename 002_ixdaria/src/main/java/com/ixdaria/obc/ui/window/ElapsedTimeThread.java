/*
 * A background thread that writes the time elapsed since construction, not since start, into the
 * dialog's elapsed label, then waits on the SignalGate for 1000 ms before the next update.
 * stopTimer sets the flag and signals the gate that the loop waits on.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.encryptedio.StatisticsFormatter;

class ElapsedTimeThread extends Thread
{
	private final JMultitaskBackupProgressDialog dialog;
	SignalGate sleeper = new SignalGate();
	long startTime    = System.currentTimeMillis();
	boolean stopped   = false;
	
	ElapsedTimeThread(JMultitaskBackupProgressDialog dialog)
	{
		super();
		this.dialog = dialog;
	}
	
	public void run()
	{
		while(!stopped)
		{
			// Integer division drops the milliseconds. For example, 125,900 ms elapsed gives 125
			// seconds.
			long elapsedSec = (System.currentTimeMillis() - startTime)/1000L;
			dialog.jElapsedTimeVLabel.setText( StatisticsFormatter.formatDuration(elapsedSec) );
			sleeper.awaitSignal(1000L);
		}
	}
	
	public void stopTimer()
	{
		stopped = true;
		sleeper.signal();
	}
}
