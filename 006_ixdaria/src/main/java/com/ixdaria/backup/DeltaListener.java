/*
 * Callbacks for a delta run; each one receives the event built by a DeltaEventDispatcher fire
 * method.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.UtilEventObject;
import java.util.EventListener;

public interface DeltaListener extends EventListener
{
	void onStart(final UtilEventObject deltaEvent);

	void onFinish(final UtilEventObject deltaEvent);

	void onError(final UtilEventObject deltaEvent);

	/**
	 * The event source is an Integer percentage from DeltaBuilder.
	 */
	void onProgress(final UtilEventObject deltaEvent);

	void onStep(final UtilEventObject deltaEvent);

	void onCancel(final UtilEventObject deltaEvent);
}
