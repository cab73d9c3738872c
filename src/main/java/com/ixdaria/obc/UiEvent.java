package com.ixdaria.obc;

import java.util.EventObject;

/**
 * A selection, change or close in a panel of the desktop, from the component it happened in.
 */
public class UiEvent extends EventObject
{
	public UiEvent(Object source)
	{
		super(source);
	}
}
