package com.ixdaria.obc;

/**
 * Pairs a name with a size; natural ordering compares sizes only, ascending, so equal sizes
 * compare as equal whatever the names.
 */
class NamedSize
    implements Comparable
{

    public int compareSize(final NamedSize other)
    {
        return Long.compare(size, other.size);
    }

    public int compareTo(Object o)
    {
        return compareSize((NamedSize)o);
    }

    String name;
    long size;
	private final EntrySet owner;

	NamedSize(final EntrySet arg, String name, long size)
    {
		owner = arg;
        this.name = name;
        this.size = size;
    }
}
