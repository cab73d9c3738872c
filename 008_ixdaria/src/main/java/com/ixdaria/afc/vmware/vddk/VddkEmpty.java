/*
 * Empty class with a no-argument constructor and no state or behavior.
 */
package com.ixdaria.afc.vmware.vddk;

public class VddkEmpty {

  public VddkEmpty() {
    // nop
  }

}
