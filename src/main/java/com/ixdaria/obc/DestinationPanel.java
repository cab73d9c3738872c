package com.ixdaria.obc;

import javax.swing.JPanel;

/**
 * The destination of a backup started from the backup options dialog, set again for each backup
 * set selected.
 */
public class DestinationPanel extends JPanel
{
   private String destination = "";

   public DestinationPanel()
   {
      this.setOpaque(false);
   }

   /**
    * A null destination counts as none.
    */
   public void setBackupType(String backupType, String destination)
   {
      this.destination = (destination == null) ? "" : destination;
   }

   public String getDestination()
   {
      return this.destination;
   }
}
