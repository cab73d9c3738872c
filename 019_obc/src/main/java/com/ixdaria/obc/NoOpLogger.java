package com.ixdaria.obc;

/**
 * Message handler that discards every message it receives.
 */
class NoOpLogger implements MessageHandler
{
	public void handleMessage(String message)
	{
	}
}
