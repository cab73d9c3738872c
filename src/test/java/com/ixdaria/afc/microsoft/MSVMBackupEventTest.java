/*
 * Fires skip, warning, progress and compaction reports through an MSVMBackupEvent and checks that
 * a Listener receives the first three, with their arguments, in order.
 */
package com.ixdaria.afc.microsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaria.afc.event.EventAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MSVMBackupEventTest
{
	@Test
	void nativeReportsReachTheVmListenersOnly()
	{
		final List<String> seen = new ArrayList<String>();
		MSVMBackupEvent event = new MSVMBackupEvent();
		event.addListener(new EventAdapter());
		event.addListener(new MSVMBackupEvent.Listener() {
			public void onLogSkip(MSVMBackupEvent evt, String path, String clusterType, boolean volType) { seen.add("skip " + path + " " + volType); }
			public void onLogWarn(String message) { seen.add("warn " + message); }
			public void onProgressEvent(long size, int percent) { seen.add("progress " + size + " " + percent); }
		});

		// The first argument arrives as the path in onLogSkip; only the path and the boolean are
		// recorded.
		event.fireLogSkipEvent("vm1", "CLUSTER_TYPE", true);
		event.fireWarnEvent("w");
		event.fireProgressEvent(10, 50);
		// The compaction report adds nothing to the list, so the expected result holds three
		// entries.
		event.fireCompactionEvent(1, "x");
		assertEquals(List.of("skip vm1 true", "warn w", "progress 10 50"), seen);
	}
}
