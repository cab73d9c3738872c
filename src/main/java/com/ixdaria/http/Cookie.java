/*
 * Holds the attributes of one Set-Cookie; its fields are final.
 */
package com.ixdaria.http;

/**
 * One Set-Cookie of a response.
 */
public class Cookie {
	
	/**
	 * The name=value pair.
	 */
	public final String map;
	public final String expiry;
	public final String path;
	public final String domain;
	public final boolean secure;
	
	/**
	 * Package-private, so cookies are built only inside this package.
	 */
	Cookie(String map, String expiry, String path, String domain, boolean secure) {
		
		this.map = map;
		this.expiry = expiry;
		this.path = path;
		this.domain = domain;
		this.secure = secure;
	}
}
