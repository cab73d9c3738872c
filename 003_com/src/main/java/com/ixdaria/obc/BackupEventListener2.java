/*
 * Listener interface with a callback for file tree node events and one for completion.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface BackupEventListener2 extends EventListener {

    void onFileEvent(FileTreeNode evt);
    void onComplete();

}
