/*
 * Checked exception type with no fields or constructors of its own.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

public class ExplorerException
	extends Exception
{
}
