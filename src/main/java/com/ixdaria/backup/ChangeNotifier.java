package com.ixdaria.backup;

import java.util.EventListener;

/**
 * A list of listeners that a panel or dialog tells of its changes.
 */
public interface ChangeNotifier
{
	void addListener(EventListener listener);
}
