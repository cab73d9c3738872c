package com.ixdaria.encryptedio;

/**
 * The delta merge setting of a backup set, sent as it is in the MERGE_SETTING parameter of a
 * DeltaMergeRequest.
 */
public class MergeSetting
{
	private final String value;

	public MergeSetting(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
