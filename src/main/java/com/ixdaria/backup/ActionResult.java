package com.ixdaria.backup;

/**
 * One outcome of a menu or controller. The controller that owns it decides, through setNext,
 * which controller runs after this outcome.
 */
public class ActionResult
{
	private final ControllerBase owner;

	public ActionResult(ControllerBase owner)
	{
		this.owner = owner;
	}

	public final ControllerBase getOwner()
	{
		return owner;
	}
}
