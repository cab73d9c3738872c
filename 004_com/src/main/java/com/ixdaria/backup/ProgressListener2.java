/*
 * Callback that receives progress either as a current and total pair or as a single int.
 */
package com.ixdaria.backup;

public interface ProgressListener2
{
	public void handle(long currentProgress, long total);
	public void handle(int progress);
}
