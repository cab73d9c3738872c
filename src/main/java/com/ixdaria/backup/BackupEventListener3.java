package com.ixdaria.backup;

import java.util.EventListener;

/**
 * A listener EventDispatcher5.fireAll calls, with no event value.
 */
public interface BackupEventListener3 extends EventListener
{
	void handleEvent();
}
