/*
 * Holds the settings of a rule that can be inherited, lets XML attributes override them, and
 * compares rules by value.
 */
package com.ixdaria.backup;

import org.xml.sax.Attributes;

public abstract class InheritableRule
{
	public String type;
	private int    priority;
	private int    mergeRule;
	private boolean loadInheritable;
	private byte   inheritability;
	private boolean recursive;

	public InheritableRule
	        (String type, int priority, int mergeRule, boolean loadInheritable, byte inheritability, boolean recursive)
	{
		this.type             = type;
		this.priority         = priority;
		this.mergeRule        = mergeRule;
		this.loadInheritable  = loadInheritable;
		this.inheritability   = inheritability;
		this.recursive        = recursive;
	}

	/**
	 * Only attributes present in the element replace a field; absent ones keep their current
	 * value. Numbers go through Integer or Byte parsing, so a non-numeric value throws
	 * NumberFormatException, and a flag is true only for exactly "Y".
	 */
	public void readAttributes(String uri, String localName, String qName, Attributes attributes)
	{
		if (attributes.getValue("type") != null)
		{
			type = attributes.getValue("type");
		}

		if (attributes.getValue("priority") != null)
		{
			priority = Integer.parseInt(attributes.getValue("priority"));
		}

		if (attributes.getValue("mergeRule") != null)
		{
			mergeRule = Integer.parseInt(attributes.getValue("mergeRule"));
		}

		if (attributes.getValue("loadInheritable") != null)
		{
			loadInheritable = "Y".equals(attributes.getValue("loadInheritable"));
		}

		if (attributes.getValue("inheritability") != null)
		{
			inheritability = Byte.parseByte(attributes.getValue("inheritability"));
		}

		if (attributes.getValue("recursive") != null)
		{
			recursive = "Y".equals(attributes.getValue("recursive"));
		}
	}

	/**
	 * Uses only fields that equals also compares, so equal rules always share a hash; for example,
	 * priority 3 and inheritability 1 with both flags false give 3 ^ 1 = 2.
	 */
	public final int hashCode()
	{
		return priority ^
		        (loadInheritable ? Integer.MIN_VALUE : 0) ^
	        inheritability ^
		        (recursive ? Integer.MIN_VALUE : 0);
	}

	public final boolean equals(Object obj)
	{
		InheritableRule rule;
		if (obj == null)
		{
			return false;
		}
		try
		{
			rule = (InheritableRule)obj;
		}
		catch (ClassCastException e)
		{
			return false;
		}

		return (type.equals(rule.type)) &&
		        (priority       == rule.priority) &&
		        (mergeRule      == rule.mergeRule) &&
	        (loadInheritable == rule.loadInheritable) &&
	        (inheritability == rule.inheritability) &&
	        (recursive      == rule.recursive);
	}
}
