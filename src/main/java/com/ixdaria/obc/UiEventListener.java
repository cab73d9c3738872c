package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Told when an item of a panel is selected or changed, and when the panel closes.
 */
public interface UiEventListener extends EventListener
{
	public void onSelect(UiEvent event);

	public void onChange(UiEvent event);

	public void onClose(UiEvent event);
}
