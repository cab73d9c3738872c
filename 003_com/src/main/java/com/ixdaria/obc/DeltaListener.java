/*
 * Callbacks for delta processing: errors, the start and end of a delta download, generation
 * progress, and information messages.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface DeltaListener extends EventListener {

    void onError(PayloadEvent logevent);

    void onDeltaDownloadStart(PayloadEvent logevent);

    void onDeltaDownloadEnd(PayloadEvent logevent);

    void onDeltaGenerateProgress(PayloadEvent logevent);

    void onDeltaInfo(PayloadEvent logevent);
}
