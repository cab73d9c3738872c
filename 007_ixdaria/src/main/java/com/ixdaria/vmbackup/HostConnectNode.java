/*
 * Wraps a HostConnectSpec so it can be persisted and restored. writeState writes a presence marker
 * through writeObjectIfPresent and, only when a spec exists, ten of its fields in a fixed order.
 * readState reads them back in the same order into a fresh spec, or yields null when readFlag
 * reports none.
 */
package com.ixdaria.vmbackup;

import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.ManagedObjectReference;

import java.io.DataInput;
import java.io.DataOutput;

public class HostConnectNode
  extends BaseItem
  implements Persistable
{
	private HostConnectSpec spec;
	
	public HostConnectNode(VCenterInventory context, HostConnectSpec spec)
	{
		super(context);
		this.spec = spec;
	}
	
	// --- public methods ---
	
	public HostConnectSpec getSpec()
	{
	  return spec;
	}
  
  // --- <Persistable> ---
  
  @Override
  public void writeState(DataOutput out)
  {
    writeSpec(out, spec);
  }

  public void readState(DataInput in)
  {
    // Replaces any held spec with the one read, which may be null.
    spec = readSpec(in, (HostConnectSpec)null);
  }
  
  private void writeSpec(DataOutput out, HostConnectSpec target)
  {
    if (!writeObjectIfPresent(out, target))
      return;
    // The field order here is the stored format: readSpec reads sslThumbprint first and userName
    // last, so adding or moving a field means changing both methods.
    writeString(out, target.getSslThumbprint());
    writeObject(out, target.getVmFolder());
    writeBoolean(out, target.isForce());
    writeString(out, target.getVimAccountName());
    writeString(out, target.getVimAccountPassword());
    writeString(out, target.getManagementIp());
    writeString(out, target.getHostName());
    writeInteger(out, target.getPort());
    writeString(out, target.getPassword());
    writeString(out, target.getUserName());
  }
  
  private HostConnectSpec readSpec(DataInput in, HostConnectSpec obj)
  {
    if (!readFlag(in))
      return null;
    HostConnectSpec spec = new HostConnectSpec();
    spec.setSslThumbprint(readString(in, (String)null));
    spec.setVmFolder(readObject(in, (ManagedObjectReference)null));
    spec.setForce(readBoolean(in, false));
    spec.setVimAccountName(readString(in, (String)null));
    spec.setVimAccountPassword(readString(in, (String)null));
    spec.setManagementIp(readString(in, (String)null));
    spec.setHostName(readString(in, (String)null));
    // Port is an Integer and is read with a null default.
    spec.setPort(readInteger(in, (Integer)null));
    spec.setPassword(readString(in, (String)null));
    spec.setUserName(readString(in, (String)null));
    return spec;
  }
}
