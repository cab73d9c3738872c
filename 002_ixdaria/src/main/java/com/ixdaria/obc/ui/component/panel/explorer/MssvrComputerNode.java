package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;

/**
 * <b>Restore tree node for MSSVR08 entries.</b>
 * <p>
 * A MssvrComputerNode is used to display information about a FileEntry and shows a computer icon for machine entries.
 * <p>
 */
public class MssvrComputerNode extends BackupItemNode
{
   /**
    * Constructs a MssvrComputerNode representing the supplied FileEntry
    */
   public MssvrComputerNode(FileEntry fileEntryObj)
   {
      super(fileEntryObj);
      // Runs after the superclass constructor, so for machine entries the computer icon replaces
      // any default or supplied icon.
      applyExtType(fileEntryObj);
   }

   /**
    * Constructs a MssvrComputerNode representing a FileEntry in a file set.
    */
   public MssvrComputerNode( FileEntry fileEntryObj, RestoreFileSet fileSet, String prefixStr)
   {
      super(fileEntryObj, fileSet, prefixStr);
      applyExtType(fileEntryObj);
   }

   public MssvrComputerNode( FileEntry fileEntryObj, RestoreFileSet fileSet, Icon nIcon, String nLabel, boolean isChecked, boolean isVisible, boolean isLeafEnable)
   {
      super(fileEntryObj, fileSet, nIcon, nLabel, isChecked, isVisible, isLeafEnable);
      applyExtType(fileEntryObj); 
   }

   public MssvrComputerNode( FileEntry fileEntryObj, RestoreFileSet fileSet, Icon nIcon, String nLabel, boolean isChecked, boolean isVisible, boolean isLeafEnable, boolean bLeadNode)
   {
      super(fileEntryObj, fileSet, nIcon, nLabel, isChecked, isVisible, isLeafEnable, bLeadNode);
      applyExtType(fileEntryObj);
   }

   private void applyExtType(FileEntry fileEntryObj)
   {
      if (fileEntryObj == null)
         return;

      String extType = fileEntryObj.getExtType();
      // Only the exact type "MSSVR08_NODE_MACHINE" changes the icon. All other entries keep the
      // icon chosen by the superclass.
      if (extType != null && "MSSVR08_NODE_MACHINE".equals(extType))
      {
         icon = IconFactory.COMPUTER_ICON;
      }      
   }

   protected BackupItemNode createChildNode(FileEntry fileEntryObj)
   {
      String prefixStr = "";

      if (userObject instanceof FileEntry)
         prefixStr = ((FileEntry)userObject).getFullPath();
      // Unlike the backup variant, the file set is passed on unchecked. The child prefix is this
      // entry's full path, or "" when the user object is not a FileEntry.
      return new MssvrComputerNode(fileEntryObj, jobHandler, prefixStr);
   }   
}
