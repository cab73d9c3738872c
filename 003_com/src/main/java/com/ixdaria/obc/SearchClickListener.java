/*
 * Icon button that runs its owning SearchPanel's search on each handled mouse event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class SearchClickListener extends IconButton3 {
    private final SearchPanel owner;

    SearchClickListener(SearchPanel owner, String text, Icon icon) {
        super(text, icon);
        this.owner = owner;
    }

    public final void handleMouse(MouseEvent e) {
        owner.search();
    }

}
