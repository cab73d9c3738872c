/*
 * Shows a Hyper-V virtual machine tree explorer as the backup-source picker and checks the
 * selection against one VM quota shared by all Hyper-V backup sets. validateVmQuota counts the
 * sources of the given set, adds the sources of every other set of type "Microsoft Windows
 * Virtualization", and compares the total with StorageQuota.getMsVmQuota().
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.StorageQuota;
import com.ixdaria.obc.ui.component.panel.explorer.JMSVMTreeExplorer;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;

public class JMSVMBuSrcPanel extends JBuSrcPanel
{
  JMSVMTreeExplorer jMSVMTreeExplorer = null;
  BorderLayout thisBorderLayout = new BorderLayout();

  /**
   * selectedItems is the backup-set list later handed to validateVmQuota; when it is null,
   * countOtherVms fetches the sets from UploadBase instead.
   */
  public JMSVMBuSrcPanel(Window caller, BackupSet settings,
          boolean newBackupSet, ArrayList selectedItems)
  {
    super();
    this.newBackupSet = newBackupSet;
    this.selectedItems = selectedItems;

    buildExplorer(caller);
    setBackupSet(settings);
  }

  private void buildExplorer(Window caller)
  {
      jMSVMTreeExplorer = new JMSVMTreeExplorer(caller, newBackupSet);
      this.setLayout(thisBorderLayout);
      this.setOpaque(false);
      this.add(jMSVMTreeExplorer, BorderLayout.CENTER);
  }

  // Counts the VMs selected in all other Hyper-V backup sets
  private static int countOtherVms(ArrayList bSets, BackupSet currSet)
  {
    int ret = 0;

    ArrayList bsetList = bSets;
    if (bsetList == null)
    {
      bsetList = UploadBase.getBackupSets();
    }

    if (bsetList == null)
    {
      return 0;
    }

    for (int i = 0; i < bsetList.size(); i++)
    {
      BackupSet bak = (BackupSet) bsetList.get(i);

      if (!"Microsoft Windows Virtualization".equals(bak.getBackupSetType()))
      {
        continue;
      }
      else if (currSet != null && currSet.getId().equals(bak.getId()))
      {
        // Skip current backup set
        continue;
      }
      else
      {
        // The set being edited was matched by id and skipped above, so its sources are counted
        // only once, as vms.
        ret += bak.getBackupSources().size();
      }
    }

    return ret;
  }

  public static void validateVmQuota(ArrayList bSets, BackupSet bSet) throws Exception
  {
    int vms = 0;

    if (bSet != null)
    {
      vms = bSet.getBackupSources().size();
    }

    int quota = StorageQuota.getMsVmQuota();

    int otherCnt = countOtherVms(bSets, bSet);

    // Example: a quota of 5 with 3 VMs in other sets leaves avail 2.
    int avail = quota - otherCnt;

    // An empty set passes silently when no quota is left: quota 5 and others 5 give avail 0 with
    // vms 0.
    if (bSet != null && vms == 0 && avail <= vms)
    {
      return;
    }

    // Example: avail 2 with vms 3 fails, and the message reports quota 5 against a total of 6.
    if (avail < vms)
    {
      throw new Exception(Messages.bundle.getMessage(
              "VM_QUOTA_EXCEEDED_MSG",
              Messages.bundle.getMessage("BSETTYPE_MSVM"), Integer.toString(quota),
              Integer.toString(otherCnt + vms)));
    }
    else if (bSet != null && vms == 0)
    {
      // An empty set with room left (quota 5, others 2, avail 3) is asked to select a VM instead.
      throw new Exception(
              Messages.bundle.getMessage("SELECT_VM_MSG"));
    }
  }

  protected String getSelectPrompt()
  {
    return Messages.bundle.getMessage("SELECT_VM_MSG");
  }

  public void reload()
  {
  }

  public void verifySelection() throws Exception
  {
    validateVmQuota(selectedItems, backupSet);
  }

  public void setBackupSet(BackupSet settings)
  {
    super.setBackupSet(settings);
    jMSVMTreeExplorer.setBackupSet(settings);
  }
}
