package com.ixdaria.backup;

import java.util.Comparator;

/**
 * Compares two ids by the order value that the key provider gives them
 */
public class KeyComparator implements Comparator
{
	private final KeyProvider keyProvider;

	public KeyComparator(KeyProvider keyProvider)
	{
		this.keyProvider = keyProvider;
	}

	/**
	 * Elements must be Strings, or the cast throws. Ids sort by ascending order value. The
	 * subtraction assumes the two orders differ by less than the int range.
	 */
	public final int compare(Object obj1, Object obj2)
	{
		String targetId1 = (String)obj1;
		String targetId2 = (String)obj2;

		return KeyProvider.getOrder(keyProvider, targetId1) - KeyProvider.getOrder(keyProvider, targetId2);
	}
}
