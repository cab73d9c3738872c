/*
 * Sets its owning builder's interrupted flag on interrupt events, which processInput checks each
 * loop pass.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

class InterruptListener extends DeltaListenerAdapter
{
	final DeltaBuilder owner;

	InterruptListener(DeltaBuilder owner)
	{
		super();

		this.owner = owner;
	}

	@Override
	public void onInterrupt(ListenerEvent e)
	{
		owner.interrupted = true;
	}
}
