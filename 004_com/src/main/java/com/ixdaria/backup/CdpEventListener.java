/*
 * Callback contract for being told that protection stopped or that its enabled state changed.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface CdpEventListener extends EventListener
{
	void onStop();

	void onEnabledChanged(boolean enabled);
}
