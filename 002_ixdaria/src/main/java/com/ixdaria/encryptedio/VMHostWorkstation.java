package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Guests whose vmx path starts with "[" are handled through the Vmrun store; all others go to
 * local control.
 */
public class VMHostWorkstation
  extends VMHost
{
  private Vmrun guestStore;

  public VMHostWorkstation(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, BackupSetEvent paramBackupSetEvent, VmType paramVmType)
  {
    // VM_WORKSTATION is always passed to super. The given type only reaches Vmrun.
    super(paramString1, paramString2, paramString3, paramString4, paramString5, paramBackupSetEvent, VmType.VM_WORKSTATION);
    this.guestStore = new Vmrun(paramVmType, paramString4, paramString2, paramString3);
  }

  @Override
  protected void initInstance() {
    try {
      super.initInstance();
    }
    catch (VmHostException localVmHostException)
    {
    }
  }

  @Override
  protected void reset(String paramString1, String paramString2) {
    if (this.navigator != null) {
      // The given arguments are ignored; nulls are passed instead.
      super.reset(null, null);
    }
    refresh();
  }

  @Override
  protected void disconnect()
  {
    if (this.navigator != null)
      super.disconnect();
  }

  @Override
  public void unregisterVm(GuestVm paramGuestVm)
  {
  }

  @Override
  public void registerVm(String paramString) {
  }

  @Override
  public boolean isGuestRunning(GuestVm paramGuestVm) {
    String str1 = paramGuestVm.getVmxPath();

    // Datastore paths ("[datastore] ...") belong to the server, others are local.
    if (str1.startsWith("[")) {
      return super.isGuestRunning(paramGuestVm);
    }

    return isRunningLocally(paramGuestVm, this.localControl);
  }

  @Override
  public void powerOffGuest(GuestVm paramGuestVm) throws VmHostException {
    String str1 = paramGuestVm.getVmxPath();

    if (str1.startsWith("["))
      this.guestStore.stop(str1);
    else
      this.localControl.stop(str1);
  }

  @Override
  public void powerOnGuest(GuestVm paramGuestVm) throws VmHostException {
    String str1 = paramGuestVm.getVmxPath();

    if (str1.startsWith("["))
      this.guestStore.start(str1);
    else
      this.localControl.start(str1);
  }

  @Override
  public void takeSnapshot(GuestVm paramGuestVm, String paramString1, String paramString2) throws VmHostException {
    String str1 = paramGuestVm.getVmxPath();

    if (str1.startsWith("["))
      this.guestStore.snapshot(str1, paramString1, paramString2);
    else
      this.localControl.snapshot(str1, paramString1, paramString2);
  }

  @Override
  public void removeSnapshot(GuestVm paramGuestVm, String paramString) throws VmHostException {
    String str1 = paramGuestVm.getVmxPath();

    if (str1.startsWith("["))
      this.guestStore.deleteSnapshot(str1, paramString);
    else
      this.localControl.deleteSnapshot(str1, paramString);
  }
}
