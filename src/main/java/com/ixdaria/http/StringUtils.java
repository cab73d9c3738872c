package com.ixdaria.http;

import java.util.StringTokenizer;

class StringUtils {
	
	/**
	 * Splits at any of the delimiter characters. Empty tokens are dropped and tokens are not
	 * trimmed, so "a\r\n\r\n" split at "\r\n" gives { "a" }.
	 */
	static String[] split(String s, String delimiters) {
		
		StringTokenizer st = new StringTokenizer(s, delimiters);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			
			result[i] = st.nextToken();
		}
		return result;
	}
}
