/*
 * Receives integer percent progress and is asked about cancellation during export.
 */
package com.ixdaria.afc.vmware.vddk;

public interface VddkProgressListener {

  void onProgress(int nPercent);
  
  boolean isCancelled();

}
