/*
 * Supplies a PathHandler whose handlePath ignores its session and file path entirely.
 */
package com.ixdaria.obc;

class NullFileListener
implements PathHandler
{
  private final VMwareVmBackupTask owner;
  
  NullFileListener(VMwareVmBackupTask owner) {
		this.owner = owner;
	}
  
  public void handlePath(RemoteAccess session, String filePath)
  {
  }
}
