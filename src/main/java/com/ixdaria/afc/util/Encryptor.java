package com.ixdaria.afc.util;

/**
 * Encrypts the machine facts a client sends to the server, as CipherUtil encrypts every value
 * the client sends in encrypted form.
 */
public class Encryptor
{
	public static String encrypt(String value)
	{
		return CipherUtil.encrypt(value);
	}
}
