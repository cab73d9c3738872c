package com.ixdaria.backup;

import java.util.ArrayList;

import com.ixdaria.obc.FilterRule;

/**
 * A rule that excludes what matches it under the given path. It starts with no patterns and
 * applies to files and directories; the caller sets the match type, patterns and targets. The id
 * also serves as its name, so that FilterRule.nextUniqueName sees the ids in use.
 */
public class ExcludeFilter extends FilterRule
{
	public ExcludeFilter(String id, String path)
	{
		super(id, id, path, "START_WITH", false, false, true, true, new ArrayList());
	}
}
