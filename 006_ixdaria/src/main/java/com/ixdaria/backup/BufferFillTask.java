/*
 * Runs on the read-ahead thread of a DoubleBufferInputStream, filling its empty ring slots in
 * order until end of input or close, then sets readerDone so that waiting readers return.
 */
package com.ixdaria.backup;

import java.io.IOException;

class BufferFillTask implements Runnable
{
	final DoubleBufferInputStream d;

	BufferFillTask(DoubleBufferInputStream d)
	{
		this.d = d;
	}

	public void run()
	{
		int retLen;

		DeltaFiles in = d.direct ? (DeltaFiles) d.getSource() : null;

		try
		{
			while (true)
			{
				synchronized (d)
				{
					// Waits while the producer slot still holds unread data; each wait is capped
					// at 60 seconds before the conditions are checked again.
					while (d.closed == false && d.lengths[d.producerIndex] != -1)
					{
						d.wait(60000);
					}

					if (d.closed)
					{
						break;
					}

					if (d.direct)
					{
						// Reads into the aligned window of the direct buffer, then copies retLen
						// bytes into the heap slot.
						retLen = in.readDirect(d.directBuffer,
								d.directOffset,
								d.bufferLength);

						if (retLen == -1)
						{
							break;
						}

						d.directBuffer.position(d.directOffset);
						d.directBuffer.get(d.buffers[d.producerIndex], 0, retLen);

					}
					else
					{
						retLen = d.fillBuffer(d.buffers[d.producerIndex],
								0, d.bufferLength);
						if (retLen == -1)
						{
							// because the EOF of file has been reached
							break;
						}
					}

					d.offsets[d.producerIndex] = 0;
					d.lengths[d.producerIndex] = retLen;
					d.producerIndex = (d.producerIndex + 1) % d.bufferCount;
					d.notifyAll();
				}
			}
		}
		catch (InterruptedException e)
		{
			// A failure after close is not stored, because close interrupts this thread and closes
			// the source.
			if (!d.closed)
			{
				d.error = new IOException(e.getMessage());
			}
		}
		catch (IOException e)
		{
			if (!d.closed)
			{
				d.error = e;
			}
		}
		finally
		{
			synchronized (d)
			{
				d.readerDone = true;
				d.notifyAll();
			}
		}
	}
}
