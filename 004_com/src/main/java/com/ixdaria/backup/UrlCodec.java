/*
 * Form-style URL encoding of UTF-8 strings and decoding back to bytes.
 */
package com.ixdaria.backup;

import java.io.UnsupportedEncodingException;

public class UrlCodec {

	public static final String encode(String s) {

		// A null input encodes to "".
		if (s == null) return "";

		try {
			return encodeBytes(s.getBytes("UTF8"));
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException("UnsupportedEncodingException");
		}
	}

	public static final String encodeBytes(byte[] bytes) {

		StringBuffer encoded = new StringBuffer("");
		byte[] toBeEncoded0 = new byte[1];
		int b, encodingCount = 0;

		for (int i = 0; i <bytes.length; i++) {

			b = bytes[i];
			// Bytes are signed, so negative values are shifted into 0..255: -23 becomes 233 and is
			// written "%e9".
			if (b < 0) b = 256 + b;

			// ASCII digits and letters pass through, a space becomes "+", and any other byte
			// becomes "%" and two lowercase hex digits, e.g. 10 gives "%0a".
			if ((b >= 48 && b <= 57) || (b >= 97 && b <= 122) || (b>= 65 && b<= 90)) {
				toBeEncoded0[0] = bytes[i];
				encoded.append(new String(toBeEncoded0));

			} else if (b == 32) {
				encoded.append("+");

			} else {
				if (b < 16) {
					encoded.append("%0" + Integer.toHexString(b));
				} else {
					encoded.append("%" + Integer.toHexString(b));
				}
				++encodingCount;
			}
		}

		return encoded.toString();
	}

	public static final byte[] decode(String str) {

		if (str == null) return new byte[0];

		byte[] strBytes = str.getBytes();
		byte[] raw = new byte[strBytes.length];
		int k, i;

		for (i=0, k=0; i < strBytes.length; i++,k++) {
			if (strBytes[i] == '%') {
				// A "%" without two following characters, or followed by non-hex text, stops
				// decoding and returns the input's undecoded bytes.
				if (i + 2 >= strBytes.length) return strBytes;
				try {
					String encoded = new String(strBytes, i + 1, 2).toUpperCase();
					raw[k] = (byte)Integer.parseInt(encoded, 16);
					i += 2;
				} catch (NumberFormatException e) {
					return strBytes;
				}
			} else if (strBytes[i] == '+') {
				raw[k] = 32;
			} else {
				raw[k] = strBytes[i];
			}
		}

		// k counts output bytes, so the result is trimmed to it: "a%41+b" gives the four bytes a,
		// A, space, b.
		byte[] decoded = new byte[k];
		System.arraycopy(raw, 0, decoded, 0, k);
		return decoded;
	}
}
