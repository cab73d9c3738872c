package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.GuestVm;

import java.util.ArrayList;

/**
 * <b>JVMware Path Tree Node.</b>
 * <p>
 * The PathTreeNode is a placeholder guest VM that represents a filter path below a VM host which was not listed by the
 * host itself. It has no files of its own.
 * <p>
 */
public class PathTreeNode extends GuestVm
{
   /**
    * Empty until the constructor sets it; peekDirectory returns it as this node's path.
    */
   String path = "";

   public PathTreeNode(JVMwareTreeExplorer treeExplorer, String name, String path)
   {
      // The name is left empty and the host is the explorer's host; the label comes from
      // vmParentPath instead.
      super("", treeExplorer.vmHost);
      this.vmParentPath = name;
      this.path = path;
      this.vmDirectory = path;
      this.vmBasePath = "";
      this.vmxDirectory = "";
   }

   public void load()
   {
   }

   public void loadParameters(ArrayList vec)
   {
      // no configuration parameters
   }

   public ArrayList getFiles()
   {
      // There are no files, and callers get null rather than an empty list.
      return null;
   }

   public ArrayList getVmxFiles()
   {
      return null;
   }

   public String peekDirectory()
   {
      return path;
   }
}
