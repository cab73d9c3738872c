/*
 * ValueSink that keeps only the last value set and ignores the key.
 */
package com.ixdaria.vmhost;

class ValueHolder implements ValueSink
{
	final VSphereHost owner;
	long value;

	ValueHolder(VSphereHost host)
	{
		this.owner = host;
	}

	public void setValue(String sKey, long lValue_i)
	{
		this.value = lValue_i;
	}
}
