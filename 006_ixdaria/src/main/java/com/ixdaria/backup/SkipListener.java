/*
 * Callback that receives the path of each file that is skipped.
 */
package com.ixdaria.backup;

public interface SkipListener {
	void onSkipped(String vmFilePath);
}
