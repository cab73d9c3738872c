/*
 * Debug-only runnable that appends the owner's read byte count with a timestamp to its write log
 * about once a second.
 */
package com.ixdaria.backup;

import java.util.Calendar;

class PeriodicFlusher implements Runnable {

	private final UntarWorker owner;

	/**
	 * Kept apart from running because run sets running true on entry, so a stop before run starts
	 * is still seen through stopped.
	 */
	volatile boolean running;

	private volatile boolean stopped;

	PeriodicFlusher(UntarWorker owner) {
		this.owner = owner;
		this.running = false;
	}

	public final void run() {

		if (!UntarWorker.isDebug()) return;

		running = true;

		while (running && !stopped) {
			try {
				Thread.sleep(998);

				Calendar now = Calendar.getInstance();
				owner.writeLog.write("\nW\t" +
					owner.timeFormat.format(now.getTime()) + "\t" + owner.readBytes);
				owner.writeLog.flush();
			} catch (Exception e) {
				// Write and sleep failures are ignored, and the loop goes on until stopped.
				;
			}
		}

		try {
			owner.writeLog.close();
		} catch (Exception e) {
			;
		}
	}

	public final void stop() {
		this.stopped = true;
		this.running = false;
	}
}
