package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;

import javax.swing.Icon;

/**
 * <pre>
 * File whose directory flag is given at construction instead of being read from the file system
 * </pre>
 */
public class LibraryAwareFile extends File {

    /**
     * <pre>
     * flag whether the file is directory
     * </pre>
     */
    private boolean directory = false;

    /**
     * <pre>
     * file path
     * </pre>
     */
    private String path = null;

    /**
     * The directory flag is fixed here and never read from disk; the path is kept as given.
     */
    public LibraryAwareFile(String path, boolean isDirectory) {
        super(path);
        this.directory = isDirectory;
        this.path = path;
    }

    @Override
    public boolean isDirectory() {
        return this.directory;
    }

    public boolean isFile() {
        return !this.directory;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getName() {
        // Backslash-prefixed paths: four segments read "segment 3 on segment 2", more give the
        // last segment, fewer give the whole path.
        if (path.startsWith("\\\\")) {
            String[] nodes = StringUtil.split(path, "\\");
            int length = nodes.length;
            if (length > 4) {
                // last path segment
                return nodes[length - 1];
            } else if (length == 4) {
                return new StringBuffer().append(nodes[3]).append(" on ").append(nodes[2]).toString();
            }
            // for others return the path itself
            return path;
        }

        // Return name only, leaving out the full path
        String name = FileOps.getFileName(path);
        // An empty name falls back to the full path.
        return "".equals(name) ? getPath() : name;
    }

    /**
     * <pre>
     * Return the Icon object of the associated file.
     * </pre>
     *
     * @return
     */
    public Icon getIcon() {
        // The icon follows the stored flag, not the file system.
        return (this.directory) ? IconFactory.getFolderIcon(this.path) : IconFactory.getFileIcon(this.path);
    }

}
