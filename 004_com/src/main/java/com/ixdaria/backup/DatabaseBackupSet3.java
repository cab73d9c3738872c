/*
 * Backup filter that keeps the type string passed as transferCompressed. isDatabase is true only
 * when that string equals "DATABASE" exactly; null or any other spelling gives false.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

public class DatabaseBackupSet3 extends AbstractBackupFilter {
   private String backupType;

   public DatabaseBackupSet3(BackupSet set, BackupSetEvent eventItems, String transferCompressed, boolean isDateMap, boolean isHierarchyTablePresent) throws ConfigException {
      super(set, eventItems, isDateMap, isHierarchyTablePresent);
      this.backupType = transferCompressed;
   }

   protected final boolean isDatabase() {
      return "DATABASE".equals(this.backupType);
   }
}
