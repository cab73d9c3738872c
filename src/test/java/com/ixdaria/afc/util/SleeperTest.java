/*
 * Checks that Sleeper.wakeUp, called from another thread after 100 ms, cuts a 30 second sleep
 * short, and that the wake-up is used up, so the next 300 ms sleep runs at least 250 ms.
 */
package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SleeperTest
{
	@Test
	void aWakeUpEndsOneSleepOnly() throws Exception
	{
		final Sleeper sleeper = new Sleeper();
		Thread waker = new Thread(() -> {
			try { Thread.sleep(100); } catch (InterruptedException e) { }
			sleeper.wakeUp();
		});
		long start = System.currentTimeMillis();
		waker.start();
		sleeper.sleep(30000L);
		assertTrue(System.currentTimeMillis() - start < 10000);
		waker.join();

		start = System.currentTimeMillis();
		sleeper.sleep(300L);
		assertTrue(System.currentTimeMillis() - start >= 250);
	}
}
