/*
 * Writes the XML file listing into a PipeBuffer as UTF-8 text. It builds a LatestVersionFinder
 * from its stored settings and registers it on the owning ListFilesJob with setXmlWriter. It then
 * reads the writer back with getXmlWriter and calls writeXml. Errors go to ListFilesJob.setError
 * and are not thrown out of run.
 */
package com.ixdaria.encryptedio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

class ListFilesTask
    implements Runnable
{
    private final PipeBuffer pipe;
    private final BackupFileSystem2 fileSystem;
    private final String jobName;
    private final String basePath;
    private final String startPath;
    private final String treePrefix;
    private final List includeList;
    private final List excludeList;
    private final FileSelectionFilter filter;
    private final boolean encrypted;
    private final boolean deltaMode;
    private final boolean recursive;
    private final boolean restoreLinkTargets;
    private final boolean skipUnchanged;
    private final File targetFile;
    /**
     * The job that receives the writer and any error; every other field is passed unchanged to
     * LatestVersionFinder.
     */
    private final ListFilesJob owner;

    ListFilesTask( ListFilesJob owner, PipeBuffer pipe, BackupFileSystem2 fileSystem, String jobName, String basePath,
                   String startPath, String treePrefix, List includeList, List excludeList,
                   FileSelectionFilter filter, boolean encrypted, boolean deltaMode, boolean recursive,
                   boolean restoreLinkTargets, boolean skipUnchanged, File targetFile )
    {
        this.owner = owner;
        this.pipe = pipe;
        this.fileSystem = fileSystem;
        this.jobName = jobName;
        this.basePath = basePath;
        this.startPath = startPath;
        this.treePrefix = treePrefix;
        this.includeList = includeList;
        this.excludeList = excludeList;
        this.filter = filter;
        this.encrypted = encrypted;
        this.deltaMode = deltaMode;
        this.recursive = recursive;
        this.restoreLinkTargets = restoreLinkTargets;
        this.skipUnchanged = skipUnchanged;
        this.targetFile = targetFile;
    }

    public void run()
    {
        try
        {
            // If the writer cannot be created, the inner try never runs and the outer catch passes
            // the error to setError.
            Writer writer = new BufferedWriter( new OutputStreamWriter( pipe, "UTF-8" ) );
            try
            {
                // The writer is registered before writeXml starts, so the owner can reach it while
                // the listing is running.
                ListFilesJob.setXmlWriter( owner, new LatestVersionFinder( owner, fileSystem, jobName, basePath,
                                                                           startPath, treePrefix, writer,
                                                                           includeList, excludeList, filter,
                                                                           encrypted, deltaMode, recursive,
                                                                           restoreLinkTargets, skipUnchanged, targetFile ) );
                ListFilesJob.getXmlWriter( owner ).writeXml();
            }
            catch( Throwable t )
            {
                // Errors while listing are printed and passed to setError; the finally still
                // closes the writer so the pipe is ended.
                t.printStackTrace();
                ListFilesJob.setError( owner, t );
            }
            finally
            {
                // An exception thrown by close goes to the outer catch, so setError can be called
                // a second time after an earlier listing error.
                writer.close();
            }
        }
        catch( Throwable t )
        {
            ListFilesJob.setError( owner, t );
        }
    }
}
