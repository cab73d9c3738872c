package com.ixdaria.backup;

import java.util.Calendar;

/**
 * In debug mode, appends a time and the bytes read so far to the read log of an UntarWorker about
 * once a second, until shut down; then closes the log.
 */
class ReadPerfLogger implements Runnable {

	private final UntarWorker owner;

	private volatile boolean running = false;

	private volatile boolean stopped;

	ReadPerfLogger(UntarWorker owner) {
		this.owner = owner;
	}

	public final void run() {
		if (!UntarWorker.isDebug()) return;

		running = true;

		while (running && !stopped) {
			try {
				Thread.sleep(998);

				Calendar now = Calendar.getInstance();
				owner.readLog.write("\nR\t" +
					owner.timeFormat.format(now.getTime()) + "\t" + owner.readBytes);
				owner.readLog.flush();
			} catch (Exception e) {
				;
			}
		}

		try {
			owner.readLog.close();
		} catch (Exception e) {
			;
		}
	}

	public final void shutdown() {
		this.stopped = true;
		this.running = false;
	}
}
