/*
 * Builds a file set that selects /data and /data/tmp/keep and deselects /data/tmp, then checks
 * that the deepest matching rule decides each path, that a path under no rule is unselected and
 * that the root counts as partially selected.
 */
package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BackupSetSelectionTest
{
	@Test
	void deeperDeselectionWinsOverSelection()
	{
		BackupSet set = new BackupSet(null);
		set.setBackupSetType("FILE");
		set.setSelectedPaths(new ArrayList(Arrays.asList("/data", "/data/tmp/keep")));
		set.setDeselectedPaths(new ArrayList(Arrays.asList("/data/tmp")));
		assertTrue(set.isSelected("/data/x"));
		assertFalse(set.isSelected("/data/tmp/y"));
		assertTrue(set.isSelected("/data/tmp/keep/z"));
		assertFalse(set.isSelected("/other"));
		assertTrue(set.isPartiallySelected("/"));
	}
}
