/*
 * Implements every DeltaListener callback as an empty method, so subclasses override only the
 * events they need. It is abstract without abstract members, so it must be subclassed, as
 * DeltaBuilderListener is.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;

public abstract class DeltaListenerAdapter implements DeltaListener
{
	public DeltaListenerAdapter()
	{
	}

	public void onStart(final UtilEventObject utileventobject)
	{
	}

	public void onFinish(final UtilEventObject utileventobject)
	{
	}

	public void onError(final UtilEventObject utileventobject)
	{
	}

	public void onProgress(final UtilEventObject utileventobject)
	{
	}

	public void onStep(final UtilEventObject utileventobject)
	{
	}

	public void onCancel(final UtilEventObject utileventobject)
	{
	}
}
