/*
 * Builds a VM record from its .vmx file at construction: each key = value line is scanned,
 * displayName sets the name, uuid.bios sets the uuid, and the .vmx path itself serves as the id.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.GuestVmListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A VM of this machine's Workstation or Fusion, read from its .vmx: displayName and uuid.bios
 * ("56 4d 12 34 56 78 9a bc-de f0 ..." becomes "564d1234-5678-9abc-def0-...").
 */
class WorkstationVm extends GuestVm
{
	WorkstationVm(String vmxPath, VmHostBase host, GuestVmListener listener) throws VmException
	{
		super(vmxPath, listener);
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(vmxPath), "UTF-8"));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Lines without '=' are skipped; keys match case-insensitively, and a key that
					// appears twice keeps its last value.
					int equal = line.indexOf('=');
					if (equal < 0)
					{
						continue;
					}
					String key = line.substring(0, equal).trim();
					String value = line.substring(equal + 1).trim().replace("\"", "");
					if ("displayName".equalsIgnoreCase(key))
					{
						name = value;
					}
					else if ("uuid.bios".equalsIgnoreCase(key))
					{
						String hex = value.replace(" ", "").replace("-", "");
						// Only a value of exactly 32 characters, once spaces and dashes are
						// removed, is regrouped 8-4-4-4-12; any other length keeps the value as
						// read, quotes removed.
						uuid = hex.length() != 32 ? value : hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
							+ hex.substring(16, 20) + "-" + hex.substring(20);
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			throw new VmException("[WorkstationVm] Unable to read " + vmxPath + ". Error=" + e.getMessage(), e);
		}
	}

	/** vmrun names a local VM by its .vmx. */
	public String getVmId()
	{
		return vmxPath;
	}
}
