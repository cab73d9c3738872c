/*
 * XML writer for file listings whose backup root is the newest job name. The newest name is the
 * greatest by string comparison among the names listed for the job, with "Current" skipped.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

class LatestVersionFinder
    extends RestoreXmlWriter
{
    private final ListFilesJob owner;

    public LatestVersionFinder( ListFilesJob owner, BackupFileSystem2 fileSystem, String jobName, String basePath,
                                String startPath, String treePrefix, Writer writer, List includeList,
                                List excludeList, FileSelectionFilter filter, boolean encrypted,
                                boolean deltaMode, boolean recursive, boolean restoreLinkTargets,
                                boolean skipUnchanged, File targetFile )
    {
        super( fileSystem, jobName, basePath, startPath, treePrefix, writer,
               includeList, excludeList, filter, encrypted, deltaMode, recursive,
               restoreLinkTargets, skipUnchanged, targetFile, true, true );
        this.owner = owner;
    }

    protected String getBackupRootPath()
    {
        String rootPath = "";
        try
        {
            Iterator i = BackupFileSystem2.listJobNames( null, jobName, basePath ).iterator();
            while( i.hasNext() )
            {
                String item = (String) i.next();
                if( "Current".equals( item ) )
                    continue;

                // Uses plain String comparison, so names ["Current", "A1", "B2"] give "B2", and
                // with no other names the result stays "".
                if( item.compareTo( rootPath ) > 0 )
                    rootPath = item;
            }
        }
        catch( IOException e ) {}
        // If listing throws IOException, the greatest name seen before the error is returned, or
        // "" if none was seen.
        return rootPath;
    }
}
