package com.jscape.inet.ssh.transport;

import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the algorithm table of the commercial SSH/SCP library the code was written
 * against. A cipher added here (by its SSH name; JSch has its own implementation of each) is
 * offered after JSch's default ciphers.
 */
public class AlgorithmFactory
{
	private final List<String> ciphers = new ArrayList<String>();

	public void addCipher(String name, String transformation, int keyLength)
	{
		if (!ciphers.contains(name))
		{
			ciphers.add(name);
		}
	}

	/** Puts the added ciphers into the session's offer. */
	public void configure(Session session)
	{
		for (String key : new String[] { "cipher.c2s", "cipher.s2c" })
		{
			String offer = session.getConfig(key);
			for (String name : ciphers)
			{
				if (!("," + offer + ",").contains("," + name + ","))
				{
					offer += "," + name;
				}
			}
			session.setConfig(key, offer);
		}
	}
}
