package com.ixdaria.obc;

public class GenericEntry extends BaseResult {
  /**
   * construct a result object with default information.
   */
  public GenericEntry() {
    super();
  }
}
