/*
 * Tree node holding plain text, passed unchanged to BaseTextNodeBase.
 */
package com.ixdaria.obc;

public class BaseTextNode
	extends BaseTextNodeBase
{
	public BaseTextNode(String text)
	{
		super(text);
	}
}
