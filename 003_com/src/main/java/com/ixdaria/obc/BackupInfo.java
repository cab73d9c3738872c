/*
 * Holds eight descriptive values for one backup entry. They are set once through the constructor
 * and read back through final getters, and since there are no setters an instance never changes
 * after construction.
 */
package com.ixdaria.obc;

public class BackupInfo {
   private String name;
   private int id;
   private String alias;
   private String note;
   private String version;
   private String icon;
   private int level;
   private String path;

   /**
    * Arguments come in a different order from the fields: path is second, and note comes before
    * alias, so callers must follow this order.
    */
   public BackupInfo(String name, String path, int id, String note, String alias, String version, String icon, int level) {
      this.name = name;
      this.path = path;
      this.id = id;
      this.alias = alias;
      this.note = note;
      this.version = version;
      this.icon = icon;
      this.level = level;
   }

   public final String getName() {
      return this.name;
   }

   public final String getPath() {
      return this.path;
   }

   public final int getId() {
      return this.id;
   }

   public final String getAlias() {
      return this.alias;
   }

   public final String getNote() {
      return this.note;
   }

   public final String getVersion() {
      return this.version;
   }

   public final String getIcon() {
      return this.icon;
   }

   public final int getLevel() {
      return this.level;
   }
}
