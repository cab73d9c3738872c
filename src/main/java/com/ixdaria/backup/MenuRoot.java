package com.ixdaria.backup;

/**
 * Runs a console menu: from the start controller, each outcome leads to the next controller
 * until an outcome leads nowhere (or a controller gives no outcome).
 */
public abstract class MenuRoot
{
	private ControllerBase start;

	protected final void setStartController(ControllerBase start)
	{
		this.start = start;
	}

	public void run()
	{
		ControllerBase current = start;
		while (current != null)
		{
			ActionResult result = current.select();
			if (result == null)
				return;
			current = result.getOwner().getNext(result);
		}
	}
}
