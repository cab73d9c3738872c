/*
 * Answers each refresh request by calling the restorer's reload, with no check of the restorer's
 * state.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ui.component.panel.RefreshableAction;

/**
 * Class for JFileRestorer listen to refresh event
 */
class RestorerRefreshListener extends RefreshableAction {

    private final JFileRestorer restorer;

    RestorerRefreshListener(JFileRestorer restorer) {
        this.restorer = restorer;
    }

    public void onRefresh() {
        restorer.reload();
    }
}
