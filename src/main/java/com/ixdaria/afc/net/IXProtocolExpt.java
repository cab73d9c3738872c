package com.ixdaria.afc.net;

/**
 * A proxy answered a handshake with a refusal or with something that is not the protocol.
 */
public class IXProtocolExpt extends Exception
{
	public IXProtocolExpt(String message)
	{
		super(message);
	}
}
