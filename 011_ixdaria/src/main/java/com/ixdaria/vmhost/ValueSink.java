/*
 * Callback that receives a long value tagged with a string key.
 */
package com.ixdaria.vmhost;

interface ValueSink
{
	void setValue(String sKey, long lValue_i);
}
