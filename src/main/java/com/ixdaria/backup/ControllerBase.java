package com.ixdaria.backup;

import java.util.HashMap;

/**
 * A step of a console menu: select does the step's work and returns one of the step's outcomes;
 * the outcome then picks the next step.
 */
public abstract class ControllerBase
{
	private final HashMap next = new HashMap();

	public abstract ActionResult select();

	/**
	 * @param controller	the step run after the outcome, or null to end the menu
	 */
	public final void setNext(ActionResult result, ControllerBase controller)
	{
		next.put(result, controller);
	}

	public final ControllerBase getNext(ActionResult result)
	{
		return (ControllerBase) next.get(result);
	}
}
