/*
 * Callback contract for parameterless change notifications, as fired by
 * SettingChangeDispatcher.fireChanged.
 */
package com.ixdaria.obc.ui.component.panel;

import java.util.EventListener;

public interface ChangeListener extends EventListener
{
	public void onChanged();
}
