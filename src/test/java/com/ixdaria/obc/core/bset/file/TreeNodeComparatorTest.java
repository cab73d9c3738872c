/*
 * Checks the order TreeNodeComparator gives file tree entries: by name first, and for equal names
 * a directory before a file. It also checks that ReverseNameComparator reverses the name order.
 */
package com.ixdaria.obc.core.bset.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.backup.FileTreeEntry;

import org.junit.jupiter.api.Test;

class TreeNodeComparatorTest
{
	/**
	 * A minimal FileTreeEntry with a given name and directory flag, and isLink always false.
	 */
	private static FileTreeEntry entry(final String name, final boolean dir)
	{
		return new FileTreeEntry()
		{
			public String getName() { return name; }
			public boolean isDirectory() { return dir; }
			public boolean isLink() { return false; }
		};
	}

	@Test
	void ordersByNameThenDirectoriesFirst()
	{
		TreeNodeComparator c = new TreeNodeComparator();
		assertTrue(c.compare(entry("a", false), entry("b", true)) < 0);
		// For the same name, a file compared with a directory gives exactly 1, and swapped exactly
		// -1, not just any number of that sign.
		assertEquals(1, c.compare(entry("a", false), entry("a", true)));
		assertEquals(-1, c.compare(entry("a", true), entry("a", false)));
		assertTrue(new ReverseNameComparator().compare(entry("a", false), entry("b", false)) > 0);
	}

	@Test
	void twoDirectoriesOfTheSameNameAreEqual()
	{
		TreeNodeComparator c = new TreeNodeComparator();
		assertEquals(0, c.compare(entry("a", true), entry("a", true)));
	}
}
