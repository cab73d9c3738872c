/*
 * Extends FileTreeNode so that a directory node expands into child nodes for its leading directory
 * entries only, and so that a file node's selectable flag can come from the Swing FileSystemView
 * isFileSystem check. That check is looked up by reflection and applies only while the shared
 * static useFileSystemView flag is on; the first failure turns the flag off for every node.
 * Children are built through createChild, which keeps this subclass at every level of the tree.
 */
package com.ixdaria.obc;

import java.io.File;
import java.lang.reflect.Method;

import javax.swing.Icon;

public class FileTreeNode2
    extends FileTreeNode
{
    /**
     * Static, so it is one switch for all nodes; isFileSystemFile clears it on any reflective
     * failure, after which every file counts as a file-system file.
     */
    public static boolean useFileSystemView = false;

    public FileTreeNode2()
    {

    }

    public FileTreeNode2(final Object userObject)
    {
        super(userObject);
    }

    public FileTreeNode2(final File file, final BackupSet backupSet, final boolean showHiddenFiles)
    {
        super(file, backupSet, showHiddenFiles);
        // Replaces whatever selectable value the superclass set; with useFileSystemView off this
        // is always true.
        selectable = isFileSystemFile(file);
    }

    public FileTreeNode2(final Object userObject, final BackupSet backupSet, final Icon icon, final String text, final boolean isAllowsChildren, final boolean selectable, final boolean isLeaf)
    {
        super(userObject, backupSet, icon, text, isAllowsChildren, selectable, isLeaf);
    }

    /**
     * Creates a child node for the given object. Files get a file node,
     * anything else a plain node.
     */
    @Override
    protected final FileTreeNode createChild(final Object value, final boolean allowsChildren)
    {
        // Building FileTreeNode2 rather than the base type keeps populateChildren and the
        // selectable check in effect for children and their descendants.
        if (!(value instanceof File))
        {
            return new FileTreeNode2(value);
        }
        return new FileTreeNode2( (File) value, fileFilter, allowsChildren);
    }

    @Override
    protected final void populateChildren()
    {
        // A file count of zero or less leaves the node without children; otherwise the loop reads
        // the files array directly.
        if (getFileCount() <= 0)
        {
            return;
        }

        if (FileTreeExplorer.debug) System.out.println("[info][JFileTreeExplorer.insertAllChlidren] chlidrenList.length: " + files.length);
        // The loop assumes directories come first: for files = [dirA, dirB, note.txt, dirC], only
        // dirA and dirB become children, because the loop breaks at note.txt.
        for (int i = 0; i < files.length; i ++)
        {
            if (FileTreeExplorer.debug) System.out.println("[info][JFileTreeExplorer.insertAllChlidren] " + i + ": " + files[i].getPath());
            if (FileTreeExplorer.debug) System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isDirectory(): " + files[i].isDirectory());
            if (FileTreeExplorer.debug) System.out.println("[info][JFileTreeExplorer.insertAllChlidren] isFile(): " + files[i].isFile());

            // stop at the first entry that is not a directory
            if (files[i].isDirectory()){
                if (FileTreeExplorer.debug) System.out.println("[info][JFileTreeExplorer.insertAllChlidren] Insert to Directory Tree Node.");
                add(createChild(files[i], true));
            }else{
                break;
            }
        }
    }

    protected static final boolean isFileSystemFile(final File file)
    {

        if (!useFileSystemView)
        {
            return true;
        }
        boolean result = true;
        try
        {
            // Resolving isFileSystem at run time means any failure, whether a missing class or
            // method, an invocation error or a null result being unboxed, lands in the catch
            // below.
            final Method isFileSystem = Class.forName("javax.swing.filechooser.FileSystemView").getMethod("isFileSystem", new Class[]
            {
                File.class
            });
            final Object[] params = new Object[]
                {
                    file
            };
            result = (Boolean) isFileSystem.invoke(FileIcons.getFileSystemView(), params);
        }
        catch (final Exception e)
        {
            // Turning the shared flag off makes every later call return true at once, and this
            // call also returns true because result was never reassigned.
            useFileSystemView = false;
        }
        return result;
    }

}
