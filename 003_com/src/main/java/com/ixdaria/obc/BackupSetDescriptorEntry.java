package com.ixdaria.obc;

/**
 * Backup information entry built from a name, a description and an id.
**/
public class BackupSetDescriptorEntry extends BackupInfo
{
  public BackupSetDescriptorEntry(String name, String desc, String id)
  {
    // Only the name, description and id carry data; the other fields are empty, 0 or -1.
    super("", "", 0, "", name, desc, id, -1);
  }
}
