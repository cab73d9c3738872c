package com.ixdaria.vmhost;

/**
 * The shell session on an ESX host under the names the vmhost classes call it by.
 */
class SshSession extends com.ixdaria.vmbackup.SshSession
{
	SshSession(String host, int port, String user, String password)
	{
		super(host, port, user, password);
	}

	/**
	 * Runs the command and returns what it printed.
	 */
	String execute(String command)
	{
		return execCommand(command);
	}

	void disconnect()
	{
		close();
	}
}
