/*
 * Lifecycle hook whose onProgress makes the given proxy settings panel reapply its locale.
 */
package com.ixdaria.obc;

class WorkerTask extends AbstractLifecycle {
	private final ProxySettingsPanel worker;
	WorkerTask(ProxySettingsPanel worker) {
		this.worker = worker;
	}

	public final void onProgress() {
		worker.applyLocale();
	}
}
