package com.ixdaria.obcs;

import java.util.Iterator;
import java.util.Map;

/**
 * Class to be run in a separate thread that count down and stop the backup job when the time is up.
 */
public class StopperThread extends Thread {

	private final AbstractBackupScheduler	owner;

	private long													timeoutMillis;
	private Stopper												stopper					= new Stopper();

	public StopperThread(AbstractBackupScheduler owner, long timeoutMillis, Stopper stopper) {
		super();
		this.owner = owner;
		this.timeoutMillis = timeoutMillis;
		this.stopper = stopper;
	}

	/**
	 * Blocks in countDown for the timeout, then unregisters its stopper. The search goes by value,
	 * because the map key is the listener string, which this thread does not hold.
	 */
	public void run() {

		stopper.countDown(timeoutMillis);

		if (owner.stoppers.containsValue(stopper)) {
			for (Iterator itEntry = owner.stoppers.entrySet().iterator(); itEntry.hasNext();) {
				Map.Entry entry = (Map.Entry) itEntry.next();
				String key = (String) entry.getKey();
				Stopper value = (Stopper) entry.getValue();
				if (stopper.equals(value)) {
					if (AbstractBackupScheduler.DEBUG) {
						System.out.println(new StringBuffer().append("hmStopper remove ").append(key).toString());
					}
					// The loop breaks right after removal, so the iterator is never advanced after
					// the map changes.
					owner.stoppers.remove(key);
					break;
				}
			}
		}

		// If stoppers map is empty. That means we are done with all the current backup tasks. We can set ipc to stop listening to new
		// jobs at this point.
		if (owner.stoppers.isEmpty()) {

			if (AbstractBackupScheduler.DEBUG)
				System.out.println("hmStopper is empty");

			int iCounter = 0;
			// Unlike stop(), this loop has no sleep, so up to 10 setStop requests go out back to
			// back.
			while (owner.ipc.isActive() && iCounter < 10) {
				try {

					if (AbstractBackupScheduler.DEBUG) {
						System.out.println("bsIpc setStop");
					}
					owner.ipc.setStop("SCHEDULER");

					iCounter++;
				} // try
				catch (Exception e) {
					owner.ipc.close();
				} // catch

			} // end while (ipc.isActive() && iCounter < 10)
		} // end if (stoppers.isEmpty())
	} // end run
}
