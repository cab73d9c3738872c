/*
 * Receives explorer callbacks as an ExplorerListener and passes item changes and refresh requests
 * unchanged to the wrapped JMSExchangeMailExplorer.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

class ExplorerAdapter extends ExplorerListener {
	private final JMSExchangeMailExplorer explorer;

	ExplorerAdapter(JMSExchangeMailExplorer explorer) {
		this.explorer = explorer;
	}

	@Override
	public void onItemChanged(ExplorerNode2 item) {
		explorer.onItemChanged(item);
	}

	@Override
	public void refresh() {
		explorer.refresh();
	}
}
