package com.ixdaria.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers for the request paths and fields.
 */
public class UrlUtil {

	/**
	 * Encode a value for a query string or a form field, as UTF-8.
	 */
	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
