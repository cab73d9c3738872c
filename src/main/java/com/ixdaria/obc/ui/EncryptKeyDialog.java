package com.ixdaria.obc.ui;

/**
 * A dialog that asks for the encryption key of a file being restored; getStatus gives the user's
 * choice and getKey the key entered.
 */
public interface EncryptKeyDialog
{
	public void show(String msg, String keyId);

	public int getStatus();

	public String getKey();
}
