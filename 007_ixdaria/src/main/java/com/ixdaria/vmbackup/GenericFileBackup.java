/*
 * Subclasses EncodingLocalCopyFilter without adding behavior, so filtering and copying follow the
 * parent class and this class only supplies the constructor.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcModule;
import com.ixdaria.obc.core.bset.file.EncodingLocalCopyFilter;
import com.ixdaria.obc.core.bset.file.LocalCopyHandler;
import com.ixdaria.obc.core.bset.file.LocalCopyParent;

public class GenericFileBackup
	extends EncodingLocalCopyFilter
{

	public GenericFileBackup ( ObcModule aContext
                              , QuotaItem aItem
                              , LocalCopyParent aParent
                              , BackupSetEvent aEvent
                              , String aEncoding
                              , boolean aIncludeDir
                              , boolean aAllVersions
                              , LocalCopyHandler aLogHandler )
    {
        // The parent takes these arguments in a different order from this constructor:
        // all-versions comes before include-dir, and the encoding is passed last. Keep this
        // mapping if either signature changes.
        super ( aContext
                , aItem
                , aParent
                , aEvent
                , aAllVersions
                , aIncludeDir
                , aLogHandler
                , aEncoding );
    }

}
