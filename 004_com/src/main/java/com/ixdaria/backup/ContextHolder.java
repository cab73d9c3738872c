/*
 * A GradientComboBox that keeps a reference to its owning UserProfileDialog.
 */
package com.ixdaria.backup;

class ContextHolder
extends GradientComboBox
{
	private final UserProfileDialog owner;

	/**
	 * Function: class constructor
	 */
	ContextHolder(UserProfileDialog owner)
	{
		super();
		this.owner = owner;
	}
}
