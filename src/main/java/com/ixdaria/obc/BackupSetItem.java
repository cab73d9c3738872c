package com.ixdaria.obc;

/**
 * An entry of a backup set combo box: the value it stands for, shown by its label.
 */
public class BackupSetItem
{
   private final Object value;

   private final String label;

   /**
    * An entry with no value, such as the placeholder shown when there is no backup set.
    */
   public BackupSetItem(String label)
   {
      this(null, label);
   }

   public BackupSetItem(Object value, String label)
   {
      this.value = value;
      this.label = label;
   }

   public Object getValue()
   {
      return this.value;
   }

   public String toString()
   {
      return this.label;
   }
}
