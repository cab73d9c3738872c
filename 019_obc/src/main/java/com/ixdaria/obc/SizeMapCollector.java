package com.ixdaria.obc;

import java.util.LinkedHashMap;
import java.util.Map;

class SizeMapCollector implements SizeCallback
{
	Map entries;
	private final SizeSummary owner;

	SizeMapCollector(final SizeSummary arg)
	{
		owner = arg;
		entries = new LinkedHashMap();
	}

	public void accept(String name, long size)
	{
		entries.put(name, new Long(size));
	}
}
