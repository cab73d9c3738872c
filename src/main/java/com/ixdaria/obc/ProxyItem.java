package com.ixdaria.obc;

/**
 * A server address offered in the proxy settings' host list: the host (with its port when not the
 * protocol's own) and its protocol, 1 for HTTP, 2 for HTTPS, 0 for a host that serves both.
 */
class ProxyItem
{
	private int type;
	private final String host;

	ProxyItem(int type, String host)
	{
		this.type = type;
		this.host = host;
	}

	public final int getType()
	{
		return type;
	}

	public final void setType(int type)
	{
		this.type = type;
	}

	public final String getHost()
	{
		return host;
	}

	/** The host list shows the host. */
	public final String toString()
	{
		return host;
	}

	/**
	 * The index of the item of that host serving that protocol (an item of type 0 serves both), or
	 * -1.
	 */
	static final int indexOf(ProxyItem[] items, String host, int type)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].host.equals(host) && (items[i].type == type || items[i].type == 0))
			{
				return i;
			}
		}
		return -1;
	}
}
