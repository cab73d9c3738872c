package com.jscape.inet.ssh;

import com.jscape.inet.ssh.transport.AlgorithmFactory;

/**
 * Stand-in for the SSH configuration of the commercial SSH/SCP library the code was written
 * against; the code only reaches its transport algorithms to enable more ciphers.
 */
public class SshConfiguration
{
	private final TransportConfiguration transport = new TransportConfiguration();

	public TransportConfiguration getTransportConfiguration()
	{
		return transport;
	}

	public static class TransportConfiguration
	{
		private final AlgorithmFactory algorithmFactory = new AlgorithmFactory();

		public AlgorithmFactory getAlgorithmFactory()
		{
			return algorithmFactory;
		}
	}
}
