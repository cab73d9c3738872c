package com.ixdaria.backup;

/**
 * Row-indexed access to parameter entries, each with a param, value, alias and type.
 */
public interface ParamsAccessor
{
	public int getCount();
	
	public void addEntry(String param, String value, String alias, String type);
	
	public void setEntry(int row, String param, String value, String alias, String type);
}
