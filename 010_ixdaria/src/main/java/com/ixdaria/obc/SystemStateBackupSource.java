/*
 * Supplies the system-state implementations to the shared system-state backup flow. The base
 * constructor takes the arguments, and the two factory hooks build a SystemStateSettings and a
 * SystemStateFileSource of type FILE from them.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.ObcClient;

import java.io.IOException;

public class SystemStateBackupSource extends BaseSystemStateSource
{
    public SystemStateBackupSource(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, String serverOs, BackupSetEvent bevt)
    {
        super(b, errorDestinationPath, selectionSource, selectionPath, serverOs, bevt);
    }

    /**
     * Both hooks pass the same arguments through unchanged and declare SystemStateNotAvailable for
     * their caller to handle.
     */
    protected BackupSettings createSettings(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, BackupSetEvent bsev) throws SystemStateExpt.SystemStateNotAvailable
    {
        return new SystemStateSettings(b, errorDestinationPath, selectionSource, selectionPath, bsev);
    }

    protected BackupFileSource createFileSource(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, BackupSetEvent bevt) throws SystemStateExpt.SystemStateNotAvailable, IOException
    {
        return new SystemStateFileSource(b, errorDestinationPath, selectionSource, selectionPath, bevt, "FILE");
    }
}
