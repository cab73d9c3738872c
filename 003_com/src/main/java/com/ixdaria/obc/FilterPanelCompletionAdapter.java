/*
 * Task completion handler that reloads the owning filter panel's page each time a task completes.
 */
package com.ixdaria.obc;

class FilterPanelCompletionAdapter extends DefaultTaskHandler {
    private final FileFilterPanel owner;

    FilterPanelCompletionAdapter(FileFilterPanel filterPanel) {
        this.owner = filterPanel;
    }

    public final void onComplete() {
    	owner.reloadPage();
    }
}
