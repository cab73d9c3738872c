/*
 * A ValidationNode tagged with a backup file type and the validator that created it. Entries
 * compare by the long value of their job key, then by type string, and hashCode uses only the job
 * key.
 */
package com.ixdaria.vmhost;

import java.util.Collection;

class ValidationEntry extends ValidationNode
{

	@Override
	public ValidationNode copy()
	{
		// The copy keeps only the validator; keys, child data and type are not carried, and type
		// becomes "".
		return new ValidationEntry(validator);
	}

	public ValidationEntry(FileBSetValidator validator)
	{
		super();
		type = "";
		this.validator = validator;
	}

	public ValidationEntry(FileBSetValidator validator, JobKey bkSetDate, JobKey fullKey, ValidationEntry newNode, Collection entries, boolean areFull, String type)
	{
		super(bkSetDate, fullKey, newNode, entries, areFull);
		this.type = "";
		this.validator = validator;
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * A non-ValidationEntry argument sorts first; if both arguments are non-entries, the result is
	 * -1. Job keys must be LongJobKey, or the casts throw. Different jobs give ±10 rather than ±1
	 * (job 5 against job 3 gives 10), and equal jobs fall back to comparing the type strings.
	 */
	public int compareEntries(Object oe1, Object oe2)
	{
		ValidationEntry e1 = null;
		ValidationEntry e2 = null;
		if(oe1 instanceof ValidationEntry)
			e1 = (ValidationEntry)oe1;
		if(oe2 instanceof ValidationEntry)
			e2 = (ValidationEntry)oe2;
		if(e1 == null)
			return -1;
		if(e2 == null)
			return 1;
		long js1 = ((LongJobKey)e1.getJobKey()).getValue();
		long js2 = ((LongJobKey)e2.getJobKey()).getValue();
		String type1 = e1.getType();
		String type2 = e2.getType();
		if(js1 == js2)
		{
			if(type1.equals(type2))
				return 0;
			else
				return type1.compareTo(type2);
		}
		if(js1 > js2)
			return 10;
		else
			return -10;
	}

	@Override
	public int hashCode()
	{
		return getJobKey().hashCode();
	}

	/**
	 * Compares this entry, as the first operand, with e2.
	 */
	public int compareTo(Object e2)
	{
		return compareEntries(this, e2);
	}

	final FileBSetValidator validator;
	private String type;
}
