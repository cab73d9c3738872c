/*
 * Settings subclass with a fixed block size of 8; its three int tables start null.
 */
package com.ixdaria.obc;

public class CipherSettings extends BaseCipherSettings {

  private int[] tableA = null;
  private int[] tableB = null;
  private int[] tableC = null;
  
  public final int getBlockSize()
  {
    return 8;
  }
  
}
