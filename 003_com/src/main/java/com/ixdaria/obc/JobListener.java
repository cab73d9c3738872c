package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Implemented by any class that listen to any job events.
 */
public interface JobListener extends EventListener
{
  /**
   * Called when the job is started
   */
  void onStart();

  /**
   * Called when the job makes any progress
   */
  void onProgress();

  /**
   * Called when the job is finished.
   */
  void onFinish();
}
