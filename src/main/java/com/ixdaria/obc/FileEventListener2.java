package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Told of a backup set the new backup set wizard created.
 */
public interface FileEventListener2 extends EventListener
{
	public void onEvent(BackupSet set);
}
