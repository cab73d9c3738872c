package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusFile;

/**
 * This class inherits from LotusFile in order to provide a way of constructing
 * file objects and extracting some information like filename and full path.
 * 
 */
public class LotusPathFile
    extends LotusFile
{

    /**
     * Create a LotusFile object using the relative path with $DIR info.
     * 
     * @param filename
     *            File name of the LotusFile object
     * @param startPath
     *            Relative start path of the LotusFile object
     * @param isFolder
     *            Flag to tell if current file object is folder.
     */
    public LotusPathFile(String filename, String startPath, boolean isFolder)
    {
        // Folders are marked by the "$DIR" type. The full path joins startPath and filename with
        // "\": "C:\notes" and "mail\a.nsf" give "C:\notes\mail\a.nsf".
        super(filename, (isFolder ? ("$DIR") : ""), "", 0L, (startPath + "\\" + filename));
    }
}
