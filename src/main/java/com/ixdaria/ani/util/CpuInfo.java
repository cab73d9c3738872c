/*
 * Holds one processor's reported attributes, fixed at construction, and defines when two reports
 * count as the same processor.
 */
package com.ixdaria.ani.util;

/**
 * One processor as Windows reports it. Two reports of the same processor are equal.
 */
public class CpuInfo
{
	private final String name;
	private final String vendor;
	private final String model;
	private final String family;
	private final long frequency;
	private final String stepping;

	public CpuInfo(String name, String vendor, String model, String family, long frequency, String stepping)
	{
		this.name = name;
		this.vendor = vendor;
		this.model = model;
		this.family = family;
		this.frequency = frequency;
		this.stepping = stepping;
	}

	public String getModel()
	{
		return model;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof CpuInfo))
			return false;
		CpuInfo c = (CpuInfo) o;
		// String.valueOf turns a null field into the text "null", so two null names match without
		// a NullPointerException; frequency is compared as a number.
		return String.valueOf(name).equals(String.valueOf(c.name)) && String.valueOf(vendor).equals(String.valueOf(c.vendor))
			&& String.valueOf(model).equals(String.valueOf(c.model)) && String.valueOf(family).equals(String.valueOf(c.family))
			&& frequency == c.frequency && String.valueOf(stepping).equals(String.valueOf(c.stepping));
	}

	public int hashCode()
	{
		// Only name and model feed the hash, and equals compares both, so equal reports always
		// hash alike.
		return String.valueOf(name).hashCode() ^ String.valueOf(model).hashCode();
	}
}
