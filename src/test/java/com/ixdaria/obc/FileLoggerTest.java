package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest
{
	@TempDir
	File dir;

	private void log(File file, String line) throws Exception
	{
		FileLogger logger = new FileLogger(file, 10, 2, 50);
		Thread writer = new Thread(logger);
		writer.start();
		logger.postMessage(line);
		logger.stop();
		writer.join();
	}

	/** Lines posted before stop are written; a file past its size limit moves to ".1" first. */
	@Test
	void postedLinesAreWrittenAndAFullFileIsRotated() throws Exception
	{
		File file = new File(dir, "log/debug.log");
		log(file, "first line");
		log(file, "second");
		String nl = System.lineSeparator();
		assertEquals("first line" + nl, Files.readString(new File(dir, "log/debug.log.1").toPath()));
		assertEquals("second" + nl, Files.readString(file.toPath()));
	}

	/** stop() on a logger no thread runs returns after its 15 s wait for the start. */
	@Test
	void stopReturnsWhenTheLoggerWasNeverRun()
	{
		FileLogger logger = new FileLogger(new File(dir, "unused.log"), 10, 2, 50);
		assertTimeoutPreemptively(Duration.ofSeconds(30), logger::stop);
	}
}
