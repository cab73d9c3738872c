package com.ixdaria.obc;

/**
 * Base of the result objects.
 */
public class BaseResult {
  public BaseResult() {
  }
}
