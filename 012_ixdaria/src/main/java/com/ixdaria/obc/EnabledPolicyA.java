/*
 * Options subclass whose only behaviour is passing true to its base constructor.
 */
package com.ixdaria.obc;

class EnabledPolicyA extends BaseOptions {
  public EnabledPolicyA() {
    super(true);
  }
}
