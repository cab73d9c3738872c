/*
 * Include rule for files and directories with no patterns, whose id is the current time in
 * milliseconds; it always reports subtree matching as off.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;

public class TimestampFilter extends FileFilter {

	public TimestampFilter(String name, String path, boolean skipParents) {
		super(String.valueOf(System.currentTimeMillis()),
				name,
				path,
				"START_WITH",
				false,
				false,
				true,
				true,
				new ArrayList(),
				skipParents);
	}

	public boolean getMatchSubtree() {
		return false;
	}
}
