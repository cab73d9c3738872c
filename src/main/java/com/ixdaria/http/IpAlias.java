package com.ixdaria.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The addresses a host name resolves to, and the one in use. An address stays in use for later
 * requests until it fails and the client moves on with nextIp.
 */
public class IpAlias {
	
	private final String hostname;
	private String[] ips;
	private int index = 0;
	
	public IpAlias(String hostname) throws UnknownHostException {
		
		this.hostname = hostname;
		this.ips = lookup(hostname);
	}
	
	public String getHostname() {
		
		return hostname;
	}
	
	public synchronized int getIpCount() {
		
		return ips.length;
	}
	
	/**
	 * Returns the address in use. With refresh the host name is looked up again first; when the
	 * addresses have changed the first new one is used, and when the lookup fails the old ones are
	 * kept.
	 */
	public synchronized String getIp(boolean refresh) {
		
		if (refresh) {
			
			try {
				String[] newIps = lookup(hostname);
				if (!Arrays.equals(newIps, ips)) {
					
					ips = newIps;
					index = 0;
				}
			}
			catch (UnknownHostException uhe) {
				
				// keep the addresses known so far
			}
		}
		
		if (index >= ips.length) {
			
			index = 0;
		}
		return ips[index];
	}
	
	/**
	 * Moves on to the next address. Returns null when there is none left.
	 */
	public synchronized String nextIp() {
		
		if (index < ips.length) {
			
			index++;
		}
		return index < ips.length ? ips[index] : null;
	}
	
	/**
	 * Starts again from the first address.
	 */
	public synchronized void reset() {
		
		index = 0;
	}
	
	private static String[] lookup(String hostname) throws UnknownHostException {
		
		InetAddress[] addresses = InetAddress.getAllByName(hostname);
		String[] result = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			
			result[i] = addresses[i].getHostAddress();
		}
		return result;
	}
}
