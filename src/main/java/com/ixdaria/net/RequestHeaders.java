package com.ixdaria.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The named fields of a request. They are posted as the request body in the form the transport
 * declares (application/x-www-form-urlencoded, UTF-8): NAME=value&NAME=value.
 */
public class RequestHeaders {

	/**
	 * Fields in the order they were added, each a {name, value} pair.
	 */
	private final ArrayList headers = new ArrayList();

	/**
	 * Add a field.
	 */
	public void addHeader(String name, String value) {
		headers.add(new String[] {name, value});
	}

	/**
	 * Replace the value of the named field, or add the field when there is none.
	 */
	public void setHeader(String name, String value) {
		Iterator iter = headers.iterator();
		while (iter.hasNext()) {
			String[] header = (String[]) iter.next();
			if (header[0].equals(name)) {
				header[1] = value;
				return;
			}
		}
		addHeader(name, value);
	}

	/**
	 * Size in bytes of the body writeTo writes.
	 */
	public int getHeaderSize() {
		return toBytes().length;
	}

	/**
	 * Write the fields as the request body.
	 */
	public void writeTo(OutputStream out) throws IOException {
		out.write(toBytes());
	}

	private byte[] toBytes() {
		StringBuilder buff = new StringBuilder();
		Iterator iter = headers.iterator();
		while (iter.hasNext()) {
			String[] header = (String[]) iter.next();
			// A field whose value is null is left out.
			if (header[1] == null) {
				continue;
			}
			if (buff.length() > 0) {
				buff.append("&");
			}
			buff.append(UrlUtil.encode(header[0]));
			buff.append("=");
			buff.append(UrlUtil.encode(header[1]));
		}
		return buff.toString().getBytes(StandardCharsets.UTF_8);
	}
}
