/*
 * Options subclass whose only behaviour is passing true to its base constructor.
 */
package com.ixdaria.obc;

class EnabledPolicyB extends BaseOptions {
  public EnabledPolicyB() {
    super(true);
  }
}
