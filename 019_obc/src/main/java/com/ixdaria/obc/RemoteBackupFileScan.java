/*
 * BackupSetFileScan subclass for a remote VM backup that hands the context, params, root set,
 * event, both flags and the filter to the superclass. That constructor may throw I/O or XML
 * errors.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupSetFileScan;
import com.ixdaria.obc.core.bset.file.FileFilter;
import com.ixdaria.obc.core.bset.file.FileSet;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Scan of a root directory for the remote vm backup; isRecursive returns true.
 */
public class RemoteBackupFileScan 
    extends BackupSetFileScan
{

    public RemoteBackupFileScan(BackupContext c, 
    			                    BackupParams params, 
    			                    FileSet rootdir, 
    			                    BackupSetEvent e0, 
    			                    String sourcepath, 
    			                    boolean includeDirs, 
    			                    boolean scanSubDirs, 
    			                    FileFilter fileFilter)
        throws IOException, ParserConfigurationException, SAXException
    {
        // The superclass receives the flags in the order scanSubDirs, then includeDirs, then the
        // filter, which is the reverse of this constructor's order.
        super(c, params, rootdir, e0, scanSubDirs, includeDirs, fileFilter);
    }

    /**
     * This returns true whatever flags were passed to the constructor.
     */
    protected boolean isRecursive()
    {
        return true;
    }
}
