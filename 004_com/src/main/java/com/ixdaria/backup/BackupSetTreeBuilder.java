/*
 * Builds a backup-set tree under one fixed server root node for the current destination. buildTree
 * clears the root and loads the top-level entries through loadSources. Each entry gets a drive
 * node through addNode, except the entry whose path is two backslashes, which is set aside.
 * addChildren then lists that entry's children and each child's own children, and adds those
 * grandchildren through addChildNode as further direct children of the root. Every node passes
 * through the overridable createNode. A load failure is shown as an error dialog and then treated
 * as an empty listing.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Class to generate a "Backup Set" Tree.
 */
public class BackupSetTreeBuilder extends BaseTreeView
{
   /**
    * Root of the tree.
    */
   protected BackupSetTreeNode rootNode;

   /**
    * Create new instance of a tree builder
    */
   public BackupSetTreeBuilder()
   {
      super();
      // The root has no backing file or destination, uses the server icon, and takes its label
      // from the BACKUP_SERVER message.
      this.rootNode = new BackupSetTreeNode(
         null, null, FileIcons.serverIcon, Messages.UI.getMessage("BACKUP_SERVER"), true, false, false, true
      );
   }

   /**
    * Build the complete Tree Structure.
    */
   protected final BaseTreeNode buildTree()
   {
      if (rootNode == null)
         return null;

      // Clearing first means each rebuild replaces the old children instead of adding a second
      // copy of them.
      rootNode.removeAllChildren();
      Collection collection = loadSources();

      if (collection == null || collection.size() <= 0)
         return rootNode;

      BackupFile rootFile = null;

      for (Object obj : collection)
      {
         if (!(obj instanceof BackupFile))
            continue;

         // If several entries have this path, only the last one is kept. It gets no node of its
         // own; only its grandchildren are added, after all the drive nodes.
         if ("\\\\".equals(((BackupFile)obj).getPath())) // This is the root directory
            rootFile = ((BackupFile)obj);

         else
            addNode((BackupFile)obj);
      }

      // Runs after the loop so the drive nodes come first. If no root entry was found, rootFile is
      // null and addChildren returns at once.
      addChildren(rootFile);

      return rootNode;
   }

   /**
    * Load the tree source to build the tree with.
    */
   protected Collection loadSources()
   {
      Collection collection = null;

      try
      {
         collection = BackupSetTreeNode.listRoots(destination, "");
      }
      catch (RuntimeException e)
      {
         ActionHandler.showError(this, e.getMessage());
      }

      return collection;
   }

   /**
    * Add a node for the file to the root node
    */
   protected final void addNode(BackupFile backupFile)
   {
      if (rootNode == null || backupFile == null)
         return;

      boolean isMapDrive = false;

      if (destination != null)
      {
         // Any map drive other than the empty string makes the node selectable. A null map drive
         // counts too, because "".equals(null) is false.
         if (!"".equals(destination.getMapDrive()))
         {
            isMapDrive = true;
         }
      }

      BackupSetTreeNode childNode = createNode(
         backupFile, destination, FileIcons.getDriveIcon(backupFile.getPath()),
         backupFile.getPath(), true, isMapDrive, true
      );

      // A null from createNode skips the entry without adding anything.
      if (childNode == null)
         return;

      childNode.initNode();

      rootNode.add(childNode);
   }

   /**
    * Add a node for the share to the root node
    */
   protected final void addChildNode(BackupFile backupFile)
   {
      if (rootNode == null || backupFile == null)
         return;

      String name = backupFile.getPath();
      File f = new File(name);
      // The system display name is used only when the path exists on this machine; otherwise the
      // raw path is the label.
      if (f.exists())
         name = FileIcons.getDisplayName(f);

      boolean isMapDrive = false;

      if (destination != null)
      {
         if (!"".equals(destination.getMapDrive()))
         {
            isMapDrive = true;
         }
      }

      BackupSetTreeNode childNode = createNode(
         backupFile, destination, FileIcons.getFolderIcon(backupFile.getPath()),
         name, true, isMapDrive, true
      );

      if (childNode == null)
         return;

      childNode.initNode();

      rootNode.add(childNode);
   }

   /**
    * Add the grandchildren of the parent to the root node.
    */
   protected final void addChildren(BackupFile parent)
   {
      if (parent == null)
         return;

      Collection collection = loadChildren(parent);

      if (collection == null || collection.size() <= 0)
         return;

      // All grandchildren are gathered before any node is added. Example: the root entry has
      // children A and B, A lists a1 and a2, and B lists nothing, so nodes a1 and a2 are added in
      // that order.
      ArrayList allList = new ArrayList();

      for (Object obj : collection)
      {
         if (!(obj instanceof BackupFile))
            continue;

         Collection children = loadChildren((BackupFile)obj);

         if (children == null || children.size() <= 0)
            continue;

         allList.addAll(children);
      }

      if (allList.isEmpty())
         return;

      for (int i = 0; i < allList.size(); i++)
      {
         Object obj = allList.get(i);

         if (!(obj instanceof BackupFile))
            continue;

         addChildNode((BackupFile)obj);
      }

      return;
   }

   /**
    * This allows customized node to be generated (e.g. for inherited classes)
    */
   protected BackupSetTreeNode createNode(BackupFile backupFile, Destination destination, Icon icon, String name, boolean isVisible, boolean isSelectable, boolean showCheckBox)
   {
      // Subclasses can override this to supply their own node type; the base version passes every
      // argument straight through.
      return new BackupSetTreeNode(backupFile, destination, icon, name, isVisible, isSelectable, showCheckBox);
   }

   /**
    * Load the children of the given file.
    */
   protected Collection loadChildren(BackupFile parent)
   {
      Collection collection = null;

      try
      {
         // A RuntimeException here reaches addChildren as a null collection, and that branch is
         // skipped.
         collection = BackupSetTreeNode.listChildren(destination, parent);
      }
      catch (RuntimeException e)
      {
         ActionHandler.showError(this, e.getMessage());
      }

      return collection;
   }
}
