package com.ixdaria.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body whose length is known before it is written.
 */
public interface RequestBodyWriter {
	
	/**
	 * @return the number of bytes write sends
	 */
	int getLength();
	
	void write(OutputStream os) throws IOException;
}
