package com.ixdaria.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The response read from a socket. Until the client sets the framing from the headers it passes
 * every byte through; after that it ends at the Content-Length, at the last chunk, or at the end of
 * the stream. Closing it gives a keep-alive socket back to the pool once the body has been read to
 * its end, and closes the socket otherwise.
 */
class HttpResponseStream extends InputStream {
	
	private final Socket soc;
	private final InputStream in;
	private final OutputStream out;
	
	private boolean chunked = false;
	private int contentLength = -1;
	private boolean keepAlive = false;
	
	// Bytes left of the body, or of the current chunk when chunked; -1 when the body ends with the stream.
	private long remaining = -1;
	private boolean chunkRead = false;
	private boolean eof = false;
	private boolean complete = false;
	private boolean closed = false;
	
	HttpResponseStream(Socket soc, InputStream in, OutputStream out) {
		
		this.soc = soc;
		this.in = in;
		this.out = out;
	}
	
	void setChunked(boolean chunked) {
		
		this.chunked = chunked;
		if (chunked) {
			
			remaining = 0;
		}
	}
	
	void setContentLength(int contentLength) {
		
		this.contentLength = contentLength;
		if (!chunked) {
			
			remaining = contentLength;
		}
	}
	
	void setKeepAlive(boolean keepAlive) {
		
		this.keepAlive = keepAlive;
	}
	
	/**
	 * Bytes left to read from the socket for the body, or for the current chunk; -1 when unknown.
	 */
	long getSocketLength() {
		
		return remaining;
	}
	
	@Override
	public int read() throws IOException {
		
		if (!more()) {
			
			return -1;
		}
		int b = in.read();
		if (b == -1) {
			
			eof = true;
		}
		else if (remaining > 0) {
			
			remaining--;
		}
		return b;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		
		if (len == 0) {
			
			return 0;
		}
		if (!more()) {
			
			return -1;
		}
		int n = in.read(b, off, remaining < 0 ? len : (int) Math.min(len, remaining));
		if (n == -1) {
			
			eof = true;
		}
		else if (remaining > 0) {
			
			remaining -= n;
		}
		return n;
	}
	
	/**
	 * Reads the next chunk header when the current chunk is used up. Returns false at the end of
	 * the body.
	 */
	private boolean more() throws IOException {
		
		if (eof) {
			
			return false;
		}
		
		if (chunked && remaining == 0) {
			
			if (chunkRead) {
				
				readLine(); // the CRLF after the chunk data
			}
			String line = readLine();
			int semicolon = line.indexOf(';');
			remaining = Long.parseLong((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
			chunkRead = true;
			if (remaining == 0) {
				
				// trailers up to the empty line
				while (readLine().length() > 0) {
				}
			}
		}
		
		if (remaining == 0) {
			
			eof = true;
			complete = true;
			return false;
		}
		return true;
	}
	
	private String readLine() throws IOException {
		
		StringBuffer sb = new StringBuffer();
		int b;
		while ((b = in.read()) != '\n') {
			
			if (b == -1) {
				
				throw new EOFException("[HttpResponseStream] Unexpected end of the chunked body");
			}
			if (b != '\r') {
				
				sb.append((char) b);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads what is left of a framed body, so that a keep-alive socket can take the next request.
	 */
	@Override
	public void close() throws IOException {
		
		if (closed) {
			
			return;
		}
		
		if (keepAlive && (chunked || contentLength >= 0)) {
			
			byte[] buf = new byte[4096];
			try {
				while (read(buf, 0, buf.length) != -1) {
				}
			}
			catch (IOException ioe) {
				
				// the socket is closed below
			}
		}
		closed = true;
		
		if (keepAlive && complete) {
			
			HttpClient.connector.reuse(soc);
		}
		else {
			
			closeQuietly(soc, in, out);
			HttpClient.connector.release(soc, false);
		}
	}
	
	/**
	 * Closes the socket and both streams, without reusing the socket.
	 */
	void abort() {
		
		closed = true;
		closeQuietly(soc, in, out);
	}
	
	/**
	 * Closes the socket first, so that flushing the output cannot block. Nulls are skipped and
	 * errors ignored.
	 */
	static void closeQuietly(Socket soc, InputStream in, OutputStream out) {
		
		try {
			if (soc != null) {
				
				soc.close();
			}
		}
		catch (IOException ioe) {
			
			// ignored
		}
		try {
			if (in != null) {
				
				in.close();
			}
		}
		catch (IOException ioe) {
			
			// ignored
		}
		try {
			if (out != null) {
				
				out.close();
			}
		}
		catch (IOException ioe) {
			
			// ignored
		}
	}
}
