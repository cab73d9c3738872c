/*
 * File-tree item for files that ShadowProtectBackupSet recognises as SPF files. For these it sets
 * the node type and fills in the volume label and the total and used space of the drive named by
 * the file's first letter. Two static helpers are created once when the class loads, and each is
 * left null if creation fails. Every step that needs a missing helper falls back to a default or
 * leaves the field unset.
 */
package com.ixdaria.backup;

import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.encryptedio.ShadowProtectBackupSet;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ShadowProtectSpfFile extends FileItem {
   static FileSystemStat fileSystemStat = null;

   static {
      // A failed FileSystemStat lookup leaves it null, and the space fields are then never set.
      try {
         fileSystemStat = FileSystemStat.getInstance();
      } catch (IOException e) {
         ;
      }

   }
   private static JFileChooser fileChooser = null;

   static {
      // Catching Throwable lets the class load where no chooser can be created; the label then
      // falls back to "DEFAULT".
      try {
         fileChooser = new JFileChooser();
      } catch (Throwable e) {
         ;
      }

   }

   public ShadowProtectSpfFile(File f, String path) {
      super(f, path);
      if(ShadowProtectBackupSet.isSpfFile(f)) {
         this.setNodeType("SHADOW_PROTECT_NODE_SPF_FILE");
         String fsType = ShadowProtectBackupSet.getFirstLetter(f);
         String volume = new StringBuffer().append(fsType).append(":\\").toString();
         String label;
         if(fileChooser != null) {
            // the display name ends with the drive in parentheses, e.g. "Label (C:)"
            String name = fileChooser.getName(new File(volume));
            int start = name.lastIndexOf("(");
            int end = name.lastIndexOf(")");
            // For example, "Data (C:)" gives start 5 and end 8, a gap of 3, so the label is
            // "Data". Names without a two-character drive in parentheses get "DEFAULT".
            if(end - start == 3 && start > -1) {
               try {
                  label = name.substring(0, start).trim();
               } catch (Exception e) {
                  label = "DEFAULT";
               }
            } else {
               label = "DEFAULT";
            }
         } else {
            label = "DEFAULT";
         }

         this.setVolumeLabel(label);
         if(fileSystemStat != null) {
            long totalSpace = 0L;
            long usedSpace = 0L;

            // Used space is total minus free, and both are stored as decimal strings. A failure in
            // either lookup leaves both unset, because the setters run only after both calls
            // succeed.
            try {
               totalSpace = fileSystemStat.getTotalSpace(volume);
               usedSpace = totalSpace - fileSystemStat.getFreeSpace(volume);
               this.setTotalSpace((new StringBuffer()).append("").append(totalSpace).toString());
               this.setUsedSpace((new StringBuffer()).append("").append(usedSpace).toString());
            } catch (IOException e) {
               ;
            }
         }
      }

   }
}
