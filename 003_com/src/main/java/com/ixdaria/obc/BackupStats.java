/*
 * Progress source that also reports total and completed bytes and a file count.
 */
package com.ixdaria.obc;

public interface BackupStats extends ProgressSource {
  long getTotalBytes();
  long getCompletedBytes();
  int getFileCount();
}
