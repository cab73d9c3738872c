package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.EventListener;

/**
 * Told of each text change an ExplorerTextListenerList fires.
 */
public interface ExplorerTextListener extends EventListener
{
	public void onTextChanged(String text);
}
