package com.ixdaria.backup;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class NotesIniFileFilter extends FileFilter
{
    /**
     * Test whether a file is accepted or not
     * @param file File The file to test
     * @return boolean True if the file is accepted, false otherwise.
     */
    public final boolean accept(File file)
    {
        if (file == null) return false;
        // Directories are accepted so the chooser can navigate; the name check ignores case.
        return file.isDirectory() || "notes.ini".equals(file.getName().toLowerCase());
    }

    /**
     * Return the description of accepted files
     * @return String The description of accepted files
     */
    public final String getDescription()
    {
        return "notes.ini";
    }
}
