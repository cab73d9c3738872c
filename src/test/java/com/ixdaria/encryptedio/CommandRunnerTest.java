package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

import com.ixdaria.afc.event.ListenerEvent;

class CommandRunnerTest {

	/** A command's output reaches the log as information, its error output as errors, and its exit code comes back. */
	@Test
	@DisabledOnOs(OS.WINDOWS)
	void outputIsPublishedAndCollected() throws Exception {
		List<String> info = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		OutputPublisher publisher = new OutputPublisher();
		publisher.addListener(new LogListener() {
			public void logInfo(ListenerEvent e) { info.add(e.toString()); }
			public void logError(ListenerEvent e) { errors.add(e.toString()); }
			public void logDebug(ListenerEvent e) { }
		});
		CommandResult r = CommandRunner.execute(new String[] { "sh", "-c", "echo out; echo err 1>&2; exit 3" }, null, null, publisher);
		assertEquals(3, r.getExitCode());
		assertEquals(List.of("out"), info);
		assertEquals(List.of("err"), errors);
		assertTrue(r.getOutput().containsAll(List.of("out", "err")));
	}
}
