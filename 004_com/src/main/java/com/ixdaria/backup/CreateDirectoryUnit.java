package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
 * Log entry of type 25 that creates a directory together with any missing parents.
 */
class CreateDirectoryUnit
    extends LogEntry
{
    public CreateDirectoryUnit(long timestamp,
                               long sn,
                               String path)
    {
        super(timestamp, sn, path);
    }

    /**
     *
     * @return byte
     */
    final byte getTypeCode()
    {
        return 25;
    }

    /**
     * perform the create directory operation
     *
     */
    final Object transform(Object sn)
    {
        // create the directory
        String realPath = (this.parent == null) ? getPath() : this.parent
            .formatLogMessage(getPath());
        // With a parent, the stored path is first passed through the parent's formatLogMessage.
        // Without one it is used as is.
        RedoManager.log("Creating directory with parents '" + realPath + "'");

        File file = new File(realPath);
        // The result of mkdirs is not checked, so replaying an entry for an existing directory
        // just returns null.
        file.mkdirs();
        return null;
    }

    /**
     *
     * @param in
     */
    protected final void readBody(BlockRandomAccessFile in)
    { // um, no body to read
    }

    /**
     *
     * @param out
     */
    final void writeEntry(BlockRandomAccessFile out)
        throws IOException
    {
        // Only the common header is written, which matches the empty readBody.
        super.writeEntry(out);
        // no body to write
    }
}
