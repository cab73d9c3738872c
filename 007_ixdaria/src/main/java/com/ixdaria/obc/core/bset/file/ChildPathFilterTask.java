/*
 * Decides whether a work item belongs under this task's backup node by testing whether the item's
 * entry full path begins with this task's entry full path. accept repeats the same prefix test
 * once per item type, because each type exposes getEntry separately. run and onCancel are empty
 * here, so the class supplies the path filter for subclasses that provide their own run.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.WorkItem;
import com.ixdaria.vmbackup.BackupNode;

public class ChildPathFilterTask extends FileTaskBase
{

   /**
    * Only the context and entry are supplied; the two trailing base arguments are always null for
    * this task.
    */
   protected ChildPathFilterTask(BackupSetContext context, BackupNode entry)
   {
      super(context, entry, null, null);
   }

   // Accepts items whose entry path starts with this task's entry path
   public boolean accept(WorkItem node)
   {
      // The first matching instanceof branch decides. For example, with an entry path of "/data",
      // an item at "/data/a.txt" is accepted, and so is an item whose path is exactly "/data".
      if (node instanceof FileItem)
      {
         FileItem fi = (FileItem) node;
         String startPath = entry.getFullPath();
         if (fi.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      else if (node instanceof FolderItem)
      {
         FolderItem fi = (FolderItem) node;
         String startPath = entry.getFullPath();
         if (fi.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      else if (node instanceof LinkItem)
      {
         String startPath = entry.getFullPath();
         LinkItem li = (LinkItem) node;
         if (li.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      else if (node instanceof SymlinkItem)
      {
         SymlinkItem si = (SymlinkItem) node;
         String startPath = entry.getFullPath();
         if (si.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      else if (node instanceof PathItem)
      {
         PathItem pi = (PathItem) node;
         String startPath = entry.getFullPath();
         if (pi.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      else if (node instanceof FileEntry)
      {
         FileEntry fe = (FileEntry) node;
         String startPath = entry.getFullPath();
         if (fe.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      else if (node instanceof DeltaGenerateTask)
      {
         DeltaGenerateTask dt = (DeltaGenerateTask) node;
         String startPath = entry.getFullPath();
         if (dt.getEntry().getFullPath().startsWith(startPath))
         {
            return true;
         }
      }
      // An item of none of the listed types is rejected, as is any item whose path fails the
      // prefix test.
      return false;
   }

   /**
    * Cancelling this filter has nothing to undo.
    */
   public void onCancel()
   {
   }

   public String getSourcePath()
   {
      return entry.getFullPath();
   }

   /**
    * This class does no work of its own when run.
    */
   public void run()
   {
   }

}
