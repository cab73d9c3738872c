/*
 * Holds one connection's state: a native parameter handle, a prepared access path and a connected
 * flag. VddkSession fills these in and clears them.
 */
package com.ixdaria.afc.vmware.vddk;

public class VddkConnection {
  long handle;

  String accessPath;

  boolean connected;

  // instance of VddkSession
  final VddkSession session;

  public VddkConnection(VddkSession session) {
    this.session = session;
    this.handle = 0;
    this.connected = false;
    this.accessPath = null;
  }
}
