/*
 * Pipes 1000 bytes through a FastPipedOutputStream from a writer thread to a reader on the test
 * thread and checks that they arrive complete and in order, then that closing the reading side
 * makes a later write fail with IOException.
 */
package com.ixdaria.ani.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class FastPipedOutputStreamTest
{
	@Test
	void everyByteWrittenIsReadInOrderThenTheEnd() throws Exception
	{
		final FastPipedOutputStream out = new FastPipedOutputStream(16, 4);
		final byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Thread writer = new Thread(() -> {
			try
			{
				out.write(data, 0, 700);
				out.write(data, 700, 300);
				out.close();
			}
			catch (IOException e) { }
		});
		writer.start();

		InputStream in = out.getInputStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[7];
		int n;
		// A negative read marks the end, which comes only after the writer closes the stream.
		while ((n = in.read(buf, 0, buf.length)) >= 0)
			got.write(buf, 0, n);
		writer.join(5000);
		assertArrayEquals(data, got.toByteArray());
		assertEquals(-1, in.read());
	}

	@Test
	void aWriterIsStoppedWhenTheReaderCloses() throws Exception
	{
		FastPipedOutputStream out = new FastPipedOutputStream(4, 2);
		out.getInputStream().close();
		assertThrows(IOException.class, () -> out.write(new byte[20], 0, 20));
	}
}
