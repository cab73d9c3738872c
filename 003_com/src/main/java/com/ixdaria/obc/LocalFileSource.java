package com.ixdaria.obc;

import java.io.File;

/**
 * A <code>FileBase</code> for a local file or folder.
 */
public class LocalFileSource extends FileBase
{

	/**
	 * @hidden
	 */
    public LocalFileSource(File originalFile,
        String originalRoot)
    {
        super(originalFile, originalRoot);
    }

    /**
	 * @hidden
	 */
    public LocalFileSource(RemoteFile originalFile,
        String originalRoot, boolean fire)
    {
        // The fire flag goes to FileBase unchanged.
        super(originalFile, originalRoot, fire);
    }

    /**
     * Initializes a <code>LocalFileSource</code> object with the specified <em>originalFile</em> as its file object.
     *
     * @param originalFile The file object.
     * @param originalRoot The original root.
     * @param destPathAlias The destination path alias.
     */
    public LocalFileSource(File originalFile,
        String originalRoot, String destPathAlias)
    {
        // Also passes a destination path alias to FileBase.
        super(originalFile, originalRoot, destPathAlias);
    }

    /**
     * Only passes the BackupFile on to FileBase.
     */
    public LocalFileSource(BackupFile file){
    	super(file);
    }
}
