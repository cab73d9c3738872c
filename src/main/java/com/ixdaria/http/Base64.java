package com.ixdaria.http;

/**
 * Base64 for the Basic authorization headers.
 */
class Base64 {
	
	static String encode(byte[] data) {
		
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
