package com.ixdaria.encryptedio;

import java.io.BufferedOutputStream;

/**
 * The buffer a RestoreOutputStream that writes through the system's cache gets: writes reach the
 * file in blocks of the buffer's size.
 */
class BufferedRestoreWrapper extends BufferedOutputStream
{
	BufferedRestoreWrapper(RestoreOutputStream out, int size)
	{
		super(out, size);
	}
}
