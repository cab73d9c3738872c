package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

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
}
