/*
 * Callback that receives the new boolean value on each change.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface BooleanListener extends EventListener 
{
	public abstract void onChanged(boolean newValue);
}
