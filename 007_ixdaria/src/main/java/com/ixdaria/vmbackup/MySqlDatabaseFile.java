/*
 * Filters MySQL database files through the encoding-aware file filter and adds no rules of its
 * own. The constructor forwards its arguments unchanged, taking a MySqlFileFactory as the
 * backup-set context.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcModule;
import com.ixdaria.obc.core.bset.file.BackupParent;
import com.ixdaria.obc.core.bset.file.EncodingFileFilter;

public class MySqlDatabaseFile
    extends EncodingFileFilter
{

    public MySqlDatabaseFile (ObcModule obc
                              , QuotaItem item
                              , BackupParent parentFile
                              , BackupSetEvent event
                              , String encoding
                              , MySqlFileFactory context)
    {
        super (obc, item, parentFile, event, encoding, context);
    }

}
