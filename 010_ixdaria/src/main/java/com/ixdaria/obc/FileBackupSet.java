/*
 * Builds a backup set over one selection path. The three constructors chain into the last one,
 * which sets up the base class first and then stores the selection path with setSelectionPath.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcClient;

import java.io.IOException;

public class FileBackupSet extends BaseBackupSet
{
    /**
     * Uses FILE as the set type and F as the reset-file flag.
     */
    public FileBackupSet(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, BackupSetEvent bsev) throws IOException
    {
        this(b, errorDestinationPath, selectionSource, "FILE", selectionPath, bsev, "F");
    }

    public FileBackupSet(ObcClient b, String errorDestinationPath, String selectionSource, String selectionPath, BackupSetEvent bsev, String resetFileFlag) throws IOException
    {
        // Keeps the FILE type but lets the caller choose the reset-file flag.
        this(b, errorDestinationPath, selectionSource, "FILE", selectionPath, bsev, resetFileFlag);
    }

    public FileBackupSet(ObcClient b, String errorDestinationPath, String selectionSource, String bsType, String selectionPath, BackupSetEvent bsev, String resetFileFlag) throws IOException
    {
        super(b, errorDestinationPath, selectionSource, bsType, bsev, resetFileFlag);
        setSelectionPath(selectionPath);
    }
}
