/*
 * A backup tree node that shows the computer icon for entries whose extension type is
 * MSSVR08_NODE_MACHINE and otherwise keeps the superclass icon. Each constructor runs applyExtType
 * after super, so this override is applied last. Children are built as the same class, with this
 * node's full path as prefix.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;

import javax.swing.Icon;

/**
 * <b>Backup tree node for MSSVR08 entries.</b>
 * <p>
 * A MssvrMachineNode shows a computer icon for machine entries.
 */
public class MssvrMachineNode extends BackupTreeNode
{
   public MssvrMachineNode(FileEntry fileEntryObj)
   {
      super(fileEntryObj);
      applyExtType(fileEntryObj);
   }

   public MssvrMachineNode(FileEntry fileEntryObj, BackupSet2 fileSet, String prefixStr)
   {
      super(fileEntryObj, fileSet, prefixStr);
      applyExtType(fileEntryObj);
   }

   public MssvrMachineNode(FileEntry fileEntryObj, BackupSet2 fileSet, Icon nIcon, String nLabel, boolean isChecked, boolean isVisible, boolean isLeafEnable)
   {
      super(fileEntryObj, fileSet, nIcon, nLabel, isChecked, isVisible, isLeafEnable);
      applyExtType(fileEntryObj);
   }

   public MssvrMachineNode(FileEntry fileEntryObj, BackupSet2 fileSet, Icon nIcon, String nLabel, boolean isChecked, boolean isVisible, boolean isLeafEnable, boolean bLeadNode)
   {
      super(fileEntryObj, fileSet, nIcon, nLabel, isChecked, isVisible, isLeafEnable, bLeadNode);
      applyExtType(fileEntryObj);
   }

   private void applyExtType(FileEntry fileEntryObj)
   {
      if (fileEntryObj == null)
         return;

      String extType = fileEntryObj.getExtType();
      if (extType != null && "MSSVR08_NODE_MACHINE".equals(extType))
      {
         // Only machine entries change; a null entry or any other extension type returns without
         // touching the icon.
         icon = IconFactory.COMPUTER_ICON;
      }      
   }

   protected BackupItemNode createChildNode(FileEntry fileEntryObj)
   {
      String prefixStr = "";

      // The child constructor needs a BackupSet2, so without one null is returned; otherwise the
      // prefix is this entry's full path, or empty when userObject is not a FileEntry.
      if (!(jobHandler instanceof BackupSet2))
         return null;
      else if (userObject instanceof FileEntry)
         prefixStr = ((FileEntry)userObject).getFullPath();
      return new MssvrMachineNode(fileEntryObj, (BackupSet2) jobHandler, prefixStr);
   }   
}
