/*
 * Logs one line before the writer's thread is started and one after, then stops it and expects
 * both lines, in that order, in a file whose sub folder did not exist beforehand.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingLogWriterTest
{
	@Test
	void writesQueuedLinesInOrderOnStop(@TempDir Path dir) throws Exception
	{
		File file = new File(dir.toFile(), "sub/info.log");
		RotatingLogWriter w = new RotatingLogWriter(file, -1, 0, 10000);
		w.log("first");
		new Thread(w).start();
		w.log("second");
		w.stop();
		assertEquals(java.util.List.of("first", "second"), Files.readAllLines(file.toPath()));
	}
}
