package com.ixdaria.obc;

/**
 * Options holding one flag, given at construction.
 */
public class BaseOptions {
  protected boolean enabled;

  public BaseOptions(boolean enabled) {
    this.enabled = enabled;
  }
}
