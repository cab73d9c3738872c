/*
 * Runs a PeriodicTask with a 50 ms period on its own thread, recording 'a' per doAction and 's'
 * for postStop, and checks that finish adds one last action, then postStop, and that the thread
 * has ended once it returns.
 */
package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PeriodicTaskTest
{
	@Test
	void runsEveryPeriodAndOnceMoreThenPostStopWhenFinished() throws Exception
	{
		final StringBuffer calls = new StringBuffer();
		PeriodicTask task = new PeriodicTask(50L)
		{
			protected void doAction()
			{
				calls.append('a');
			}

			protected void postStop()
			{
				calls.append('s');
			}
		};
		Thread thread = new Thread(task);
		thread.start();
		// 400 ms at a 50 ms period leaves room for at least the two actions asserted below.
		Thread.sleep(400L);
		int before = calls.length();
		task.finish();
		assertTrue(before >= 2, calls.toString());
		assertEquals("as", calls.substring(before));
		assertFalse(thread.isAlive());
	}
}
