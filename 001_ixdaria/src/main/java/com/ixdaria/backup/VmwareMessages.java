/*
 * Message helpers for VMware virtual machines: a type test, a formatter that prefixes text with
 * the VM's identity, and a lookup that swaps fixed English texts for localized resource messages.
 * The VDDK dialog code uses the formatter and the lookup together to build dialog titles and
 * bodies.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;

public class VmwareMessages
{
	public static boolean isVmwareMachine(String type, String clazz)
	{
		// Any exception from the name test is treated as not a VMware machine.
		try
		{
			// The type must match exactly, including case.
			if (!"VMware Virtualization".equals(type))
				return false;
            
			return ConnectionBase.isDesktopName(clazz);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static String formatVmMessage(String vmName, String vmAlias, String msg)
	{
		String info = "";

		// A name of "vm1" with an alias of "Web" gives "vm1 (Web)"; an alias that is empty or
		// equal to the name is left out, and with no name the alias alone is used.
		if (vmName != null && !"".equals(vmName))
		{
			info += vmName;

			if (vmAlias != null && !"".equals(vmAlias) && !vmName.equals(vmAlias))
				info += " (" + vmAlias + ")";
		}
		else if (vmAlias != null && !"".equals(vmAlias))
			info += vmAlias;

		// With neither a name nor an alias, the message is returned unchanged, without the
		// VIRTUAL_MACHINE label or the blank lines.
		if (!"".equals(info))
			info = JobContext.getResources().getMessage("VIRTUAL_MACHINE") + ": " + info + "\r\n\r\n";
		
		return info + msg;
	}
	
	public static String localizeMessage(ObcRes res, String msg)
	{
		if (res != null)
		{
			// Matching is exact and case-sensitive, and the remove-confirm entry joins two
			// resource messages with a space.
			if ("Virtual Machine Message".equals(msg))
				return res.getMessage("VMWARE_QSN_TITLE");
			else if ("Upgrading VM hardware version is required for VDDK mode.".equals(msg))
				return res.getMessage("VMWARE_VDDK_VM_UPGRADE");
			else if ("Enabling VM Changed Block Tracking (CBT) option is required for VDDK mode.".equals(msg))
				return res.getMessage("VMWARE_VDDK_VM_CBT_ENABLE");
			else if ("VM changed block tracking data for VDDK mode is corrupted.".equals(msg))
				return res.getMessage("VMWARE_VDDK_VM_CBT_ERROR");
			else if ("VM will be powered off.".equals(msg))
				return res.getMessage("VMWARE_VDDK_INFO_VM_PWN_OFF");
			else if ("All existing snapshots will be removed.".equals(msg))
				return res.getMessage("VMWARE_VDDK_INFO_VM_ASN_REMOVE");
			else if ("Some VM does not support VDDK.".equals(msg))
				return res.getMessage("VMWARE_VDDK_CHK_VM_FAIL");
			else if ("There is NO way to recover all previous snapshots of VM. Continue?".equals(msg))
				return res.getMessage("VMWARE_VDDK_VM_ASN_REMOVE_CONFIRM") + " " + res.getMessage("QSN_CONTINUE");
			else if ("Select 'Yes' to enable VDDK backup and restore mode.".equals(msg))
				return res.getMessage("VMWARE_VDDK_QSN_ENABLE_YES");
			else if ("Select 'No' to keep using non-VDDK backup and restore mode".equals(msg))
				return res.getMessage("VMWARE_VDDK_QSN_ENABLE_NO");
			else if ("Select 'Yes' to fix the error.".equals(msg))
				return res.getMessage("VMWARE_VDDK_QSN_RESET_YES");
			else if ("Select 'No' to fix the error manually".equals(msg))
				return res.getMessage("VMWARE_VDDK_QSN_RESET_NO");
			else if ("Check VDDK support fail".equals(msg))
				return res.getMessage("VMWARE_VDDK_CHK_FAIL");
			else if ("Cannot connect to server".equals(msg))
				return res.getMessage("SERVER_ERR_CONNECT");
			else if ("Spooling failed".equals(msg))
				return res.getMessage("VMWARE_BACKUP_VM_SPOOL_FAILED");
		}
		
		// A null resource bundle or unmatched text returns the input unchanged.
		return msg;
	}
}
