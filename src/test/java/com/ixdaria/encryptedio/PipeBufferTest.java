package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PipeBufferTest {

	/** What one thread writes, more than the buffers hold, another reads in order up to the end. */
	@Test
	void bytesPassInOrder() throws Exception {
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		PipeBuffer pipe = new PipeBuffer(1024, 2);
		Thread writer = new Thread(() -> {
			try {
				for (int off = 0; off < data.length; off += 3000)
					pipe.write(data, off, Math.min(3000, data.length - off));
				pipe.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		InputStream in = pipe.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[700];
		for (int n; (n = in.read(b)) >= 0;)
			out.write(b, 0, n);
		writer.join();
		assertArrayEquals(data, out.toByteArray());
	}

	/** A reader's failure reaches the writer, even one waiting on full buffers. */
	@Test
	void readerErrorStopsWriter() throws Exception {
		PipeBuffer pipe = new PipeBuffer(4, 1);
		IOException failure = new IOException("upload failed");
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			pipe.setError(failure);
		}).start();
		assertSame(failure, assertThrows(IOException.class, () -> pipe.write(new byte[10], 0, 10)));
	}
}
