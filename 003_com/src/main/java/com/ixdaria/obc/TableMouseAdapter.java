/*
 * Mouse listener for the search results table. It passes clicks to the panel's handler only while
 * the panel is not rebuilding its results.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableMouseAdapter extends MouseAdapter {
    private final SearchPanel owner;

    TableMouseAdapter(SearchPanel sp) {
        this.owner = sp;
    }

    public final void mouseClicked(MouseEvent evt) {
        if (!owner.listenersReady) {
            return;
        }
        SearchPanel.handleTableClick(owner, evt);
    }
}
