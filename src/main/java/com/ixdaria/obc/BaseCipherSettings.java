package com.ixdaria.obc;

/**
 * Settings of a block cipher.
 */
public abstract class BaseCipherSettings {
  public abstract int getBlockSize();
}
