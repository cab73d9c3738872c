package com.ixdaria.obc;

import org.xml.sax.Attributes;

/**
 * Base class of a policy entry, loaded from XML attributes.
 */

public abstract class PolicyEntry
{
	/**
	 * Stores the type of the <code>PolicyEntry</code>.
	 */
	public String type;

	/**
	 * Stores the priority of the <code>PolicyEntry</code>.
	 */
	private int priority;

	/**
	 * Stores the merge rule of this <code>PolicyEntry</code>.
	 */
	private int mergeRule;

	/**
	 * The loadInheritable flag of this <code>PolicyEntry</code>.
	 */
	private boolean loadInheritable;

	/**
	 * The inheritability of this <code>PolicyEntry</code>.
	 */
	private byte inheritability;

	/**
	 * flag denoting if this Policy should be applied recursively or not.
	 */
	private boolean recursive;

	/**
	 * Constructs a <code>PolicyEntry</code> with the specified type and priority.
	 */
	public
	PolicyEntry(String type, int priority, int mergeRule, boolean loadInheritable,
				byte inheritability, boolean recursive)
	{
		this.type           = type;
		this.priority       = priority;
		this.mergeRule      = mergeRule;
		this.loadInheritable = loadInheritable;
		this.inheritability = inheritability;
		this.recursive      = recursive;
	}

	public void loadAttributes(String uri, String localName,
							   String qName, Attributes attributes)
	{
		// Only attributes that are present overwrite a field; missing ones keep the constructor
		// values.
		if (attributes.getValue("type") != null)
		{
			type = attributes.getValue("type");
		}

		if (attributes.getValue("priority") != null)
		{
			// A non-numeric priority, mergeRule or inheritability throws NumberFormatException
			// from the parse.
			priority = Integer.parseInt(attributes.getValue("priority"));
		}

		if (attributes.getValue("mergeRule") != null)
		{
			mergeRule = Integer.parseInt(attributes.getValue("mergeRule"));
		}

		if (attributes.getValue("loadInheritable") != null)
		{
			// Only exactly "Y" gives true; any other value, including "y", gives false.
			loadInheritable = "Y".equals(attributes.getValue("loadInheritable"));
		}

		if (attributes.getValue("inheritability") != null)
		{
			inheritability  = Byte.parseByte(attributes.getValue("inheritability"));
		}

		if (attributes.getValue("recursive") != null)
		{
			recursive = "Y".equals(attributes.getValue("recursive"));
		}
	}

	public final
	int hashCode()
	{
		// type and mergeRule are left out, which still keeps equal entries hashing equal. Both
		// flags flip the same sign bit, so they cancel when both are set. For example, priority 5,
		// inheritability 2 and both flags set gives 5 ^ 2 = 7, the same as both clear.
		return priority ^ (loadInheritable ? Integer.MIN_VALUE : 0) ^
			   inheritability ^ (recursive ? Integer.MIN_VALUE : 0);
	}

	public final
	boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}

		// Entries of different subclasses are equal if all six fields match. Objects that are not
		// PolicyEntry give false through the ClassCastException.
		try
		{
			PolicyEntry pe = (PolicyEntry)o;
			return type.equals(pe.type) && priority == pe.priority &&
				   mergeRule == pe.mergeRule && loadInheritable == pe.loadInheritable &&
				   inheritability == pe.inheritability && recursive == pe.recursive;
		}
		catch (ClassCastException cce)
		{
			return false;
		}
	}
}
