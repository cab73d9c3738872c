/*
 * A restore tree node for hypervisor backups that picks its icon from the entry's extension type
 * and, for VM file entries, hides itself when leafEnable is set. Children are built as the same
 * class with this node's full path as prefix and the same leafEnable value, so one setting covers
 * the whole subtree.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;

public class HypervisorTreeNode extends BackupItemNode
{
   /** Whether the VM file entries below are hidden, as the explorer that built the node asks. */
   protected boolean leafEnable;

   public HypervisorTreeNode( FileEntry fileEntryObj, RestoreFileSet fileSet, String prefixStr,boolean isLeafEnable)
   {
      super( fileEntryObj, fileSet, prefixStr);
      // Must be assigned before applyExtType, which reads it for VM file entries.
      this.leafEnable = isLeafEnable;
      applyExtType( fileEntryObj);

   }

   public HypervisorTreeNode( FileEntry fileEntryObj, RestoreFileSet fileSet, Icon nIcon, String nLabel, boolean isChecked, boolean isVisible, boolean isLeafEnabled, boolean bLeafNode,boolean isLeafEnable)
   {
      super( fileEntryObj, fileSet, nIcon, nLabel, isChecked, isVisible, isLeafEnabled, bLeafNode);
      this.leafEnable = isLeafEnable;
      applyExtType( fileEntryObj);
   }

   private void applyExtType( FileEntry fileEntryObj)
   {
      if (fileEntryObj == null)
         return;

      String extType = fileEntryObj.getExtType();
      if ("HYPERVISOR_NODE".equals( extType))
      {
         icon = JVMwareTreeRestorer.serverIcon;
      }
      else if ("VMFOLDER_NODE".equals( extType))
      {
         icon = JVMwareTreeRestorer.vmIcon;
      }
      else if ("VMFILE_NODE".equals( extType))
      {
         icon = IconFactory.FILE_ICON;
         // With leafEnable true the file node is hidden; other extension types keep the visibility
         // and icon set by the superclass.
         visible = !leafEnable;
      }
   }

   protected BackupItemNode createChildNode( FileEntry fileEntryObj)
   {
      String prefixStr = "";

      if( userObject instanceof FileEntry )
         prefixStr = ((FileEntry)userObject).getFullPath();
      // The prefix is empty when this node holds no FileEntry.
      return new HypervisorTreeNode( fileEntryObj, jobHandler, prefixStr,leafEnable);
   }
}
