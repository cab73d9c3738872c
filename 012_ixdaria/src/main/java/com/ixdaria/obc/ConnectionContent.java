/*
 * Wraps a DataBlock as Content for a connection: it reports transfer mode "2", gives the block's
 * size as its length, or 0 when there is no block, and copies the block to a stream.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;

class ConnectionContent implements Content {

	private final BaseConnection connection;

	DataBlock content = null;

	public ConnectionContent(BaseConnection connection, DataBlock content) {
		this.connection = connection;
		this.content = content;
	}

	public final String getTransferMode() {
		return "2";
	}

	public final int getLength() {
		return content == null ? 0 : content.getSize();
	}

	public final void writeTo(OutputStream out) throws IOException {
		// With no block or no stream, nothing is written.
		if (content != null && out != null) {
			content.writeTo(out);
		}
	}
}
