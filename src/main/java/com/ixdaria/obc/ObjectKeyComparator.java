package com.ixdaria.obc;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders objects by the collation key of their text (toString) in the default locale, the order a
 * user reads names in, where StringComparator2 compares the plain characters.
 */
class ObjectKeyComparator implements Comparator
{
	private final Collator collator = Collator.getInstance();

	public final int compare(Object o1, Object o2)
	{
		return collator.getCollationKey(o1.toString()).compareTo(collator.getCollationKey(o2.toString()));
	}
}
