/*
 * Redo log entry that, when RedoManager.redo replays it, creates the named directory and any
 * missing parents after mapping the name through the log file's translatePath. It carries nothing
 * beyond what the base LogEntry writes, so readBody reads nothing.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

class MakeDirectoryRedo extends LogEntry
{

    public MakeDirectoryRedo(long tranID, long nextRedoPosition,String name)
    {
        super(tranID, nextRedoPosition, name);
    }

    final byte getEntryType()
    {
        // Type code 25 identifies this entry kind in the log.
        return 25;
    }

    final Object transform(Object target)
    {

        String name = 
            (logFile == null)? getName() : logFile.translatePath(getName());
        StringBuffer buff = new StringBuffer();
        buff.append( "Creating directory with parents '" )
            .append( name )
            .append( "'" );
        logFile.log(buff.toString());
        File file = new File (name);
        file.mkdirs();

        return null;
    }

    final void write(RandomAccessStore writeTo) throws IOException
    {
        super.write(writeTo);
    }

    protected final void readBody(RandomAccessStore logFileStream)
    {
    }
}
