/*
 * Name and value pair that EventDispatcher.onAttribute passes to listeners as event data.
 */
package com.ixdaria.encryptedio;

public class Attribute {

	public java.lang.String name;
	
	public java.lang.String value;
}
