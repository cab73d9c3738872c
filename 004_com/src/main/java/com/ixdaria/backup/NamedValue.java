package com.ixdaria.backup;

/**
 * Mutable holder of three public strings: a text, its description and an alias.
 */
public class NamedValue
{
	public String text;
	public String description;
	public String alias;
	
	public NamedValue(String text, String description, String alias)
	{
		this.text = text;
		this.description = description;
		this.alias = alias;
	}
}
