/*
 * Orders ByteKey objects by their own compareTo. Any argument that is not a ByteKey, null
 * included, makes compare throw a RuntimeException instead of returning an order.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class IKeyComparator implements Comparator
{
	public final int compare(final Object o1, final Object o2)
	{
		if (! (o1 instanceof ByteKey))
		{
			throw new RuntimeException("[BlockDB.IKEY_CMP.compare] o1 is not an instance of IBptree.IKey");
		}
		if (! (o2 instanceof ByteKey))
		{
			throw new RuntimeException("[BlockDB.IKEY_CMP.compare] o2 is not an instance of IBptree.IKey");
		}

		ByteKey k1 = (ByteKey)o1;
		ByteKey k2 = (ByteKey)o2;
		if (k1 == null)
		{
			if (k2 == null) return 0;
			
			return -1;
		}
		else
		{
			if (k2 == null) return 1;
		}
		return k1.compareTo(k2);
	}
}
