/*
 * Plugs a file-system file source into the shared system-state backup flow. The base constructor
 * takes the arguments, and the factory hooks here supply the objects that flow builds on.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcClient;

import java.io.IOException;

public class FileSystemStateBackupSource extends BaseSystemStateSource
{
    public FileSystemStateBackupSource(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, String serverOs, BackupSetEvent bevt)
    {
      super(b, errorDestinationPath, selectionSource, selectionPath, serverOs, bevt);
    }

    protected BackupSettings createSettings(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, BackupSetEvent bevt)
    {
      return null;
    }

    /**
     * The file source is a FileSystemFileSource of type FILE, built from the same arguments.
     */
    protected BackupFileSource createFileSource(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, BackupSetEvent bevt)
        throws IOException
    {
      return new FileSystemFileSource(b, errorDestinationPath, selectionSource, selectionPath, bevt, "FILE");
    }
}
