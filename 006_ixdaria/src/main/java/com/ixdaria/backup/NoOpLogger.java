package com.ixdaria.backup;

/**
 * Skip listener that discards every skipped name.
 */
class NoOpLogger implements SkipListener {

	public void onSkipped(String name) {
		// nothing to do
		
	}

}
