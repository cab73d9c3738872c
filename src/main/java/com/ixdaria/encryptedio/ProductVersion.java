package com.ixdaria.encryptedio;

/**
 * The version of this client, the one its requests tell the server ("ver").
 */
public class ProductVersion
{
	public static final String version = "9.0.0";
}
