package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * Thrown when the nodes selected in an explorer can not be taken as they are.
 */
public class InvalidSelectionException extends Exception
{
	public InvalidSelectionException(String message)
	{
		super(message);
	}
}
