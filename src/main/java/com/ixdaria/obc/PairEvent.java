package com.ixdaria.obc;

import java.util.EventObject;

/**
 * A pair added to, updated in or removed from its source.
 */
public class PairEvent extends EventObject
{
	public PairEvent(Object source)
	{
		super(source);
	}
}
