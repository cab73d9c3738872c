/*
 * Sends each guest operation by its VMX path: datastore paths starting with "[" go to the server
 * side (the parent class for running checks, the Vmrun instance for power and snapshots), and all
 * other paths go to the local control. Init errors are swallowed, reset and disconnect reach the
 * parent only when a navigator exists, and the registration calls do nothing.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;

public class VMHostWorkstation
  extends VMHost
{
  private Vmrun guestStore;

  public VMHostWorkstation(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType hostType)
  {
    // The parent always receives VM_WORKSTATION; hostType is passed only to the Vmrun instance.
    super(host, user, password, port, sshPort, backupSetEvent, VmType.VM_WORKSTATION);
    this.guestStore = new Vmrun(hostType, port, user, password);
  }

  @Override
  protected void initInstance() {
    try {
      // A VmHostException from the parent init is ignored, so initialisation here never fails with
      // one.
      super.initInstance();
    }
    catch (VmHostException e)
    {
    }
  }

  @Override
  protected void reset(String userName, String userPassword) {
    if (this.navigator != null) {
      super.reset(null, null);
    }
    // refresh runs whether or not there was a navigator to reset, and the user name and password
    // passed in are not used.
    refresh();
  }

  @Override
  protected void disconnect()
  {
    if (this.navigator != null)
      super.disconnect();
  }

  @Override
  public void unregisterVm(GuestVm guestVm)
  {
  }

  @Override
  public void registerVm(String vmxPath) {
  }

  @Override
  public boolean isGuestRunning(GuestVm guestVm) {
    String vmxPath = guestVm.getVmxPath();

    // Datastore paths ("[datastore] ...") belong to the server, others are local.
    if (vmxPath.startsWith("[")) {
      return super.isGuestRunning(guestVm);
    }

    return isRunningLocally(guestVm, this.localControl);
  }

  @Override
  public void powerOffGuest(GuestVm guestVm) throws VmHostException {
    String vmxPath = guestVm.getVmxPath();

    if (vmxPath.startsWith("["))
      this.guestStore.stop(vmxPath);
    else
      this.localControl.stop(vmxPath);
  }

  @Override
  public void powerOnGuest(GuestVm guestVm) throws VmHostException {
    String vmxPath = guestVm.getVmxPath();

    if (vmxPath.startsWith("["))
      this.guestStore.start(vmxPath);
    else
      this.localControl.start(vmxPath);
  }

  @Override
  public void takeSnapshot(GuestVm guestVm, String name, String description) throws VmHostException {
    String vmxPath = guestVm.getVmxPath();

    if (vmxPath.startsWith("["))
      this.guestStore.snapshot(vmxPath, name, description);
    else
      this.localControl.snapshot(vmxPath, name, description);
  }

  @Override
  public void removeSnapshot(GuestVm guestVm, String name) throws VmHostException {
    String vmxPath = guestVm.getVmxPath();

    if (vmxPath.startsWith("["))
      this.guestStore.deleteSnapshot(vmxPath, name);
    else
      this.localControl.deleteSnapshot(vmxPath, name);
  }
}
