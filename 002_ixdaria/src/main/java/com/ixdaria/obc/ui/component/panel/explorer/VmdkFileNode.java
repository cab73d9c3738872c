package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.VmDisk;

/**
 * <b>JVMwareTreeExplorer VM Tree Leaf Node.</b>
 * <p>
 * The VmdkFileNode represents a virtual machine disk file for a filter path below a guest VM.
 * <p>
 */
public class VmdkFileNode extends VmDisk
{

   public VmdkFileNode(JVMwareTreeExplorer treeExplorer, String name, String path)
   {
	   // Only the name and path are filled; both middle arguments are left empty.
	   super(name, "", "", path);

   }
}
