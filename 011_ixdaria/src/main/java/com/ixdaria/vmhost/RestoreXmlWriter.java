/*
 * Streams a restore listing as one XML document. writeXml wraps the output in a ROOT element and
 * walks the catalog either from the root (writeFromRoot, then writeEntries) or from targetPath
 * (writeFromPath, then writeFiles), recursing into directories and, when followSymlinks is set,
 * into directory links. Each listed entry is tested against the include and exclude selection
 * strings by matchFile or matchPath and by isUnderSelection or isPathIncluded; the match methods
 * all fill one shared MatchResult, so a result must be read before the next match call. A selected
 * entry is written by writeFileEntryRecursive, except a delta whose versions are not all encrypted
 * raw files, which goes through collectLinkChain, writeChain and writeChainEntries so that each
 * version is paired with the version it is applied to. A temporary BackupFileMap per write records
 * parents and followed link targets so they are not written or walked twice, and pendingPaths does
 * the same for link targets nested inside entries.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupSetting;
import com.ixdaria.encryptedio.Base64Codec;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import lombok.SneakyThrows;

/**
 * <p>
 * Recursively writes backup file entries whose paths match the include and exclude selections.
 * </p>
 * 
 * <b>XML format:</b>
 * 
 * <pre>
 * 
 * &lt;F E="base path" J="in backup job" D="N" ENCRYPT="N|Y" N="/file/full/path" T="1960705086136" S="23423645435" O="2734563" Y="F" FPMIT="rwx" .../&gt;
 * 
 * </pre>
 * 
 * <b>Attributes meaning:</b>
 * 
 * <pre>
 * E - base path
 * N - file full path, Base64 encoded if ENCRYPT is Y
 * ENCRYPT - name encoding indicator
 * J - in backup job
 * T - last modified date in milliseconds
 * S - data size
 * O - original size of a file
 * Y - file type
 * FPMIT - file permission
 * </pre>
 * 
 * <b>Error handling:</b>
 * <ul>
 * The xml will always be closed with the ROOT end tag, a thrown exception will be included in an Err
 * element under ROOT:
 * 
 * <pre>
 * 
 * &lt;Err&gt;Exception getMessage&lt;/Err&gt;
 * 
 * </pre>
 * 
 * </ul>
 * 
 */
public abstract class RestoreXmlWriter
{
    /**
     * Read once when the class loads, so setting the property later has no effect; debugEnabled is
     * true only when the value is the word true in any letter case, and an absent property leaves
     * debug output off.
     */
    private static final String debugSetting = System.getProperty( "com.ixdaria.afc.bfs.RestoreXML.debug" );

    private static final boolean debugEnabled = "true".equalsIgnoreCase( debugSetting );

    /**
     * Length of the Current marker, 7 characters; matchPath and isPathIncluded cut this many
     * characters off a selection string that ends with it.
     */
    private static final int currentKeyLength = "Current".length();

    /**
     * Length of the timestamp pattern, 19 characters; matchPath and isPathIncluded treat a
     * selection tail of this length as a job id and cut it off.
     */
    private static final int timestampLength = "yyyy-MM-dd-HH-mm-ss".length();

    private String cachedPath = "";

    /**
     * Result of the most recent catalog-backed isAllEncrypted evaluation, overwritten each time
     * that method lists versions.
     */
    private boolean allEncryptedCache = false;

    /**
     * Prepended to a path to build the map key that marks a listed directory or a followed link
     * target, keeping those keys apart from the plain parent-path keys held in the same
     * BackupFileMap.
     */
    private static String pathKeyPrefix = "l\uffff";

    private static String tempKeyPrefix = "t\uffff";

    /**
     * Catalog that every listing and lookup of the walk goes to; the static writers only see a
     * catalog when a caller passes one in.
     */
    protected BackupSetBasic catalog;

    protected String backupJob;

    /**
     * Written as the E attribute of every F element this instance writes, whether by
     * writeFileEntryRecursive or by writeChainEntries.
     */
    protected String basePath;

    /**
     * When null or empty, writeXml lists from the root; otherwise this value is handed to
     * writeFiles as the job argument of its listFilesByPath calls.
     */
    private String targetPath;

    /**
     * Passed to BackupFile.getFileSeparator to choose the separator used when destination paths
     * below a followed link are joined.
     */
    private String platform;

    private Writer writer;

    /**
     * Include selection strings; each is a path followed by optional job fields, a one- or
     * two-letter type and possibly a trailing marker, and the match methods peel these off from
     * the end.
     */
    private List includePaths;

    /**
     * Exclude selection strings in the same layout; an exclude overrides an include only when its
     * path is longer than the path the include matched.
     */
    private List excludePaths;

    /**
     * When isFiltering() is true directories are not written as they are listed; instead the
     * ancestors of the first matching file in a listing are written just before it.
     */
    private NameFilter fileQuery;

    /**
     * Passed as encryptName: names that need XML encoding, or all names when
     * BackupSetInterface.encryptAllFiles is set, are then written Base64 encoded with ENCRYPT=Y.
     */
    private boolean encryptFiles;

    /**
     * Passed by position into the encryptMailHeader slot of the entry writers, so it decides
     * whether the MFROM and MTO values may be Base64 encoded.
     */
    private boolean preserveLinks;

    /**
     * Handed to writeFiles and writeEntries as the starting isAllEncrypted flag; the walk can only
     * turn that flag from true to false.
     */
    private boolean recursive;

    /**
     * Allows descending into directory links and nesting a link target's entry inside the link's
     * own F element.
     */
    private boolean followSymlinks;

    /**
     * Lands in the recursiveName position of writeFileEntryRecursive, so it decides whether a CN
     * value that needs encoding is written Base64 encoded.
     */
    private boolean withChecksum;

    // always include components.xml and writers.xml
    private boolean skipSystemFiles;

    /**
     * Volatile so that cancel() called from another thread is seen by the walking thread at its
     * next check.
     */
    private volatile boolean cancelled = false;

    /**
     * Directory in which each write opens its temporary BackupFileMap of written parents.
     */
    private File tempDir;

    // sorted job names, loaded on first use
    private Collection sortedJobNames;

    /**
     * Reaches writeFileEntryRecursive in its encryptLinkTarget position and
     * writeDeltaFileDetailed, through the chain writers, as encryptLinkTarget.
     */
    private boolean mergeDelta;

    /**
     * Stays empty; used as the base prefix when ancestors of a link target are written, so those
     * entries keep their own full path in N.
     */
    private String defaultSubPath = "";

    /**
     * Stays null and is passed as the catalog when parents and link ancestors are written, which
     * keeps writeFileEntryRecursive from nesting link targets inside those entries.
     */
    private BackupSetBasic secondaryCatalog = null;

    /**
     * Link paths and link target paths already expanded during this write; writeFileEntryRecursive
     * adds to it and does not search a target that is already present, which ends circular links.
     */
    private ArrayList pendingPaths = new ArrayList();

    /**
     * Empty list passed as the job list when parents are written; with the null secondaryCatalog
     * alongside it, findFirstFile is not reached from those calls.
     */
    private Collection pendingFiles = new ArrayList();

    /**
     * Empty job passed together with pendingFiles in the same parent and link-ancestor writes.
     */
    private String defaultSuffix = "";

    /**
     * Sits in the followSymlink position of the writeFileEntryRecursive calls that writeEntries
     * makes for files and link ancestors; being true, a matched file that is a link gets its
     * target nested whenever a catalog is passed.
     */
    private boolean checkDeltas = true;

    /**
     * Passed to writeDeltaFileDetailed as writeLinkTarget; being false, entries written from a
     * delta chain carry no link target attributes.
     */
    private boolean skipLinkCheck = false;

    /**
     * The one result object that every match call fills and returns; it starts with all three
     * flags true.
     */
    private MatchResult matchResult;

    /**
     * Job id of the restore target, or empty; when non-empty, parent lookups use Current for any
     * job that sorts at or after it.
     */
    protected abstract String getTargetJob();

    /**
     * Only stores its arguments; nothing is read or written until writeXml. sortedJobNames stays
     * null so the job list is fetched on first need, and matchResult is created with all flags
     * true.
     */
    public RestoreXmlWriter( BackupSetBasic catalog, String backupJob, String path, String targetPath,
                             String platform, Writer writer, List includePaths, List excludePaths,
                             NameFilter fileQuery, boolean encryptFiles, boolean preserveLinks,
                             boolean recursive, boolean followSymlinks, boolean skipSystemFiles,
                             File tempDir, boolean mergeDelta, boolean withChecksum )
    {
        this.catalog = catalog;
        this.backupJob = backupJob;
        this.basePath = path;
        this.targetPath = targetPath;
        this.platform = platform;
        this.writer = writer;
        this.includePaths = includePaths;
        this.excludePaths = excludePaths;
        this.fileQuery = fileQuery;
        this.encryptFiles = encryptFiles;
        this.preserveLinks = preserveLinks;
        this.recursive = recursive;
        this.followSymlinks = followSymlinks;
        this.skipSystemFiles = skipSystemFiles;
        this.tempDir = tempDir;
        this.sortedJobNames = null;
        this.mergeDelta = mergeDelta;
        this.matchResult = new MatchResult( true, true, true );
        this.withChecksum = withChecksum;
    }

    /**
     * Cancels the writing of the XML. It is possible the current node will be written, but no more.
     */
    public void cancel()
    {
        cancelled = true;
    }

    /**
     * Produces a single ROOT document on writer; the end tag sits in finally, so a failed walk
     * still leaves a closed ROOT after the Err element. The exception is reported in Err and then
     * rethrown, so the caller sees the failure as well. The writer is neither flushed nor closed
     * here.
     */
    public void writeXml()
        throws IOException
    {
        writeStartTag( writer );
        try
        {
            // An empty target walks every path from the root; any other value starts the walk
            // through writeFromPath.
            if( targetPath == null || "".equals( targetPath ) )
                writeFromRoot();
            else
                writeFromPath( targetPath );
        } catch( Exception e )
        {
            writer.write( "<Err>" );
            // An exception without a message is identified by its class name instead, so the Err
            // element still says what failed.
            String emsg = e.getMessage();
            if( emsg == null )
                writer.write( XmlUtil.escape( e.getClass().getName() ) );
            else
                writer.write( XmlUtil.escape( emsg ) );
            writer.write( "</Err>" );
            // Precise rethrow lets the declared IOException cover this, since the try block throws
            // only IOException and unchecked exceptions as far as the compiler knows.
            throw e; // rethrow exception
        } finally
        {
            writeEndTag( writer );
        }
    }

    /**
     * Walks from targetPath with a fresh map of written parents whose name is Parents plus the
     * current time in milliseconds, so writes started in different milliseconds use separate maps;
     * the map is closed even when the walk throws.
     */
    private void writeFromPath( final String path )
        throws IOException
    {
        final String rootParent = "";
        final BackupFileMap parentFiles;

        parentFiles = BackupFileMap.open( tempDir,
                                          "Parents" + new Long( System.currentTimeMillis() ).toString(),
                                          true );

        try
        {
            // Starts with an empty path and an empty link path, passes targetPath as the job whose
            // listing is walked, and seeds isAllEncrypted with the recursive flag.
            writeFiles( rootParent, parentFiles, "", path, recursive );
        } finally
        {
            parentFiles.close();
        }
    }

    /**
     * Writes the entries listed under a path of the given restore job and descends into directories.
     */
    private void writeFiles( final String path, final BackupFileMap parentFiles, String backJob,
                             String restoreJob, boolean isAllEncrypted )
        throws IOException
    {

        // Checked before the listing is fetched so a cancelled write does not query the catalog
        // again for this directory.
        if( cancelled )
            return;

        Iterator entries;

        // backJob is non-empty only below a followed directory link: the listing is then taken
        // from that source directory, while path carries the location as seen under the link.
        if( backJob.length() > 0 )
        {
            entries = catalog.listFilesByPath( restoreJob, backJob, fileQuery, "" );
        }
        else
        {
            entries = catalog.listFilesByPath( restoreJob, path, fileQuery, "" );
        }

        // Ancestors are generated at most once per listing, on its first matching file; later
        // files in the same directory rely on them.
        boolean generatedParents = false;

        while( entries.hasNext() )
        {
            if( cancelled )
                return;
            BackupFile ef = ( BackupFile ) entries.next();
            // Checksum companion entries are never written and never descended.
            if( ef.isChecksumPairFile() )
            {
                continue;
            }

            if( BackupSetInterface.debugListing )
            {
                System.out.println( "[StartRestore] listed file path = "
                    + ef.getFullPath() + ", backup job = " + ef.getBackupJob() + ", in job = "
                    + ef.getInBackupJob() );
            }

            // Separator the entry uses on the target platform, needed to join destination paths
            // below a followed link.
            String fileSeparator = ef.getFileSeparator( platform );
            String destinationFilePath = "";

            // Below a link the destination path is path plus the entry name, with a separator
            // added only if path lacks a trailing one; outside a link it stays empty and the match
            // methods ignore it. Example: path /x/link and name a.txt give /x/link/a.txt.
            if( backJob.length() > 0 )
            {

                String basePath = path;
                if( !path.endsWith( fileSeparator ) )
                {
                    basePath += fileSeparator;
                }
                destinationFilePath = basePath + ef.getName();
            }

            // Path-only match. eval is the shared MatchResult; isIncluded does not touch it, so it
            // still holds this entry's result at the nested check below, but the matchPath call in
            // the link-ancestor loop further down overwrites it.
            MatchResult eval = matchFileEntry( ef, destinationFilePath, includePaths, excludePaths );
            boolean isMatchedPath = eval.isMatched();
            // True when a selection lies strictly below this entry, so a directory must be walked
            // even though it is not selected itself.
            boolean isUnderSelection = isIncluded( ef, destinationFilePath, includePaths, excludePaths );

            // components.xml and writers.xml are always included
            if( skipSystemFiles
                && ( "components.xml".equals( ef.getName() ) || "writers.xml".equals( ef.getName() ) ) )
                isMatchedPath = true; // always included

            // An entry that is neither selected nor on the way to a selection is skipped, and for
            // a directory its whole subtree with it.
            if( !isMatchedPath && !isUnderSelection )
            {
                continue;
            }

            // Below a followed link, an entry matched through its destination path is skipped in
            // this listing.
            if( backJob.length() > 0 && eval.isNested() )
                continue;

            // Below a link, a directory replaces this with its location under the link before
            // recursing.
            String effectivePath = ef.getFullPath(); // This is the source path of the file.

            // A directory is written only when no filter is set, but it is always searched for
            // matching entries.
            if( !ef.isDir() )
            {
                if( isMatchedPath )
                {
                    // While filtering, directories are not written as they are listed, so before
                    // the first matching file the ancestors not yet written are emitted to keep
                    // the XML tree complete.
                    if( fileQuery.isFiltering() && !generatedParents )
                    {
                        String parentPath = ef.getParent();

                        // Below a link the ancestors are those of the source directory being
                        // listed, not of the file's recorded parent.
                        if( backJob.length() > 0 )
                        {
                            parentPath = backJob;
                        }

                        if( parentPath != null )
                        {
                            Stack pathStack = new Stack();
                            String targetJob = getTargetJob();

                            // Walks up to the root, pushing each ancestor not yet in the map and
                            // marking it at once so other listings skip it; popping then yields
                            // the topmost ancestor first. Example: with /a already in the map and
                            // parent /a/b, /a/b is pushed and /a is not.
                            do
                            {
                                if( parentFiles.containsKey( new KeyBase( parentPath ) ) == false )
                                {
                                    pathStack.push( parentPath );
                                    parentFiles.put( new KeyBase( parentPath ), new BaseRecord( "" ) );
                                }
                                parentPath = PathUtil.getParent( parentPath );
                            }
                            while( parentPath != null );

                            while( !pathStack.isEmpty() )
                            {
                                String key = ( String ) pathStack.pop();
                                BackupFile ep = null;

                                String theJob = restoreJob;

                                // Job ids compare as strings; when the restore job sorts at or
                                // after the target job, the ancestor is looked up in Current
                                // instead.
                                if( targetJob.length() > 0
                                    && restoreJob.compareTo( targetJob ) >= 0 )
                                    theJob = "Current";

                                try
                                {
                                    // Looks up the directory entry for this job; a
                                    // BfsBackupJobException moves on to Current and, if that fails
                                    // too, to each later job in sorted order until one yields an
                                    // entry.
                                    ep = catalog.getCompletedBackupFile( theJob, key, "T", restoreJob, false, true );
                                } catch( BfsBackupJobException e1 )
                                {
                                    // try and search with "Current" backup job.
                                    if( !"Current".equals( theJob ) )
                                    {
                                        try
                                        {
                                            ep = catalog.getCompletedBackupFile( "Current", key, "T", restoreJob,
                                                                        false, true );
                                        } catch( BfsBackupJobException e )
                                        {
                                            // The sorted job names are loaded once and reused by
                                            // every later lookup of this writer.
                                            Iterator jobIds = loadJobNames( catalog ).iterator();

                                            // search the backup jobs after the restore job
                                            while( jobIds.hasNext() && ( ep == null ) )
                                            {
                                                String jobId = ( String ) jobIds.next();

                                                // Only jobs sorting after the restore job are tried
                                                // here, and Current is left out because it was tried
                                                // just above.
                                                if( jobId.compareTo( restoreJob ) > 0
                                                    && !jobId.equals( "Current" ) )
                                                {
                                                    try
                                                    {
                                                        ep = catalog.getCompletedBackupFile( jobId, key, "T",
                                                                                    restoreJob, false, true );
                                                    } catch( BfsBackupJobException e2 )
                                                    {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // An ancestor found in no job is left out of the XML, though it
                                // stays marked in the map.
                                if( ep != null )
                                {
                                    if( backJob.length() > 0 )
                                    {
                                        // Arguments bind by position: encryptFiles fills
                                        // encryptName, preserveLinks encryptMailHeader,
                                        // isAllEncrypted mergeDelta, path basePrefix,
                                        // followSymlinks followSymlink, mergeDelta
                                        // encryptLinkTarget and withChecksum recursiveName. The
                                        // null secondaryCatalog keeps link targets from being
                                        // nested, and trulyLJid true gives a directory its own
                                        // jobs in J and DJOB.
                                        writeFileEntryRecursive( writer, basePath, ep, encryptFiles,
                                                                 preserveLinks, false, true,
                                                                 isAllEncrypted, path,
                                                                 secondaryCatalog, pendingPaths,
                                                                 pendingFiles, defaultSuffix,
                                                                 followSymlinks, mergeDelta, withChecksum );

                                    }
                                    else
                                    {
                                        // Outside a link the base prefix is empty, so N carries
                                        // the ancestor's own full path.
                                        writeFileEntryRecursive( writer, basePath, ep, encryptFiles,
                                                                 preserveLinks, false, true,
                                                                 isAllEncrypted, "",
                                                                 secondaryCatalog, pendingPaths,
                                                                 pendingFiles, defaultSuffix,
                                                                 followSymlinks, mergeDelta, withChecksum );
                                    }
                                }
                            }
                            generatedParents = true;
                        }
                    }

                    // A delta narrows isAllEncrypted for this entry, for every later entry of this
                    // listing and for the subdirectories walked from here, because the flag is
                    // only ever and-ed.
                    if( ef.isDeltaFile() || ef.isLink2Delta() )
                    {
                        isAllEncrypted &= isAllEncrypted( ef );
                    }

                    // Non-delta files, and deltas whose whole chain consists of encrypted raw
                    // files, become one entry; other deltas need their chain written through
                    // writeFileEntry.
                    if( isAllEncrypted || !( ef.isDeltaFile() || ef.isLink2Delta() ) )
                    {
                        // resolveLinkHash overwrites a link entry's hash path and name with its
                        // target's, so the originals are saved here and put back after writing,
                        // leaving the listed object as it was.
                        String originFP = ef.getHashedPath();
                        String originHM = ef.getHashedName();

                        resolveLinkHash( ef );

                        if( backJob.length() > 0 )
                        {
                            // Here the real catalog is passed, so a link target can be nested; the
                            // sorted job list and restoreJob become findFirstFile's job list and
                            // starting job.
                            writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                     preserveLinks, false, true, isAllEncrypted,
                                                     path, catalog, pendingPaths,
                                                     loadJobNames( catalog ), restoreJob,
                                                     followSymlinks, mergeDelta, withChecksum );
                        }
                        else
                        {
                            writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                     preserveLinks, false, true, isAllEncrypted,
                                                     "", catalog, pendingPaths, loadJobNames( catalog ),
                                                     restoreJob, followSymlinks, mergeDelta, withChecksum );
                        }

                        ef.setHashedPath( originFP );
                        ef.setHashedName( originHM );
                    }
                    else
                    {
                        // we need to copy the complete file chain
                        if( backJob.length() > 0 )
                        {

                            // Collects the versions this delta depends on and writes each one
                            // paired with its base, with path as the name prefix.
                            writeFileEntry( ef, encryptFiles, preserveLinks, path, mergeDelta );
                        }
                        else
                        {
                            writeFileEntry( ef, encryptFiles, preserveLinks, "", mergeDelta );
                        }
                    }
                }
            }
            else
            {
                // Directory search
                boolean alreadyListed = false;

                // Without a filter the directory entry itself is written; the return value tells
                // whether a link target was found and nested inside it.
                if( !fileQuery.isFiltering() )
                {
                    boolean isWrite = false;

                    if( backJob.length() > 0 )
                    {
                        isWrite = writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                           preserveLinks, false, true, isAllEncrypted,
                                                           path, catalog, pendingPaths,
                                                           loadJobNames( catalog ), restoreJob, followSymlinks,
                                                           mergeDelta, withChecksum );
                    }
                    else
                    {
                        isWrite = writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                           preserveLinks, false, true, isAllEncrypted,
                                                           "", catalog, pendingPaths, loadJobNames( catalog ),
                                                           restoreJob, followSymlinks, mergeDelta, withChecksum );
                    }

                    // For a followed directory link the canonical target is recorded once; a
                    // second link to the same target is still written but its contents are not
                    // walked again.
                    if( ef.isFileSystemObjectToDir() && followSymlinks && isWrite )
                    {
                        if( parentFiles.containsKey( new KeyBase( pathKeyPrefix + ef.getFileSystemObjectTargetCanonicalPath() ) ) )
                            alreadyListed = true;
                        else
                        {
                            // this is the first time directory symbolic link is being
                            // found, add it into the parentFiles map, to prevent
                            // duplicating directory listing in the next iterations.
                            parentFiles.put( new KeyBase(
                                                          pathKeyPrefix
                                                              + ef.getFileSystemObjectTargetCanonicalPath() ),
                                             new BaseRecord( "" ) );

                            Stack pathToSymLingDir = new Stack();
                            // walk up from the link target to the top of the filesystem
                            String parent = PathUtil.getParent( ef.getFileSystemObjectTargetCanonicalPath() );
                            // Ancestors of the link target that are neither in the map nor
                            // selected nor on the way to a selection are pushed from the deepest
                            // up and marked, so popping writes them topmost first, before the
                            // target's contents.
                            do
                            {
                                // the parent has not been added into the parentFiles map.
                                // add into the stack to make sure the parent will be
                                // written to the XML document before its children.
                                if( parentFiles.containsKey( new KeyBase( parent ) ) == false
                                    && matchPath( parent, "", includePaths, excludePaths ).isMatched() == false
                                    && isPathIncluded( parent, "", includePaths, excludePaths ) == false )
                                {
                                    pathToSymLingDir.push( parent );
                                    parentFiles.put( new KeyBase( parent ), new BaseRecord( "" ) );
                                }
                                parent = PathUtil.getParent( parent );
                            }
                            while( parent != null );

                            String actualPath = "";
                            String fileSep = "" + PathUtil.getSeparator( ef.getFileSystemObjectTargetCanonicalPath() );
                            while( !pathToSymLingDir.isEmpty() )
                            {
                                String fp = ( String ) pathToSymLingDir.pop();
                                if( actualPath.length() > 0 )
                                    actualPath += fileSep;
                                actualPath += fp;

                                try
                                {
                                    String srcJob = ef.getInBackupJob();
                                    // Each ancestor is looked up in the link's in-backup job, then
                                    // in Current if that gives nothing; a BfsBackupJobException
                                    // skips only that ancestor.
                                    BackupFile ep = catalog.getCompletedBackupFile( srcJob, fp, "T",
                                                                           ef.getBackupJob(), false, true );
                                    if( ep == null && !"Current".equals( srcJob ) )
                                    {
                                        ep = catalog.getCompletedBackupFile( "Current", fp, "T",
                                                                    ef.getBackupJob(), false, true );
                                    }

                                    if( ep != null )
                                    {
                                        // checkDeltas fills the followSymlink position here, but
                                        // with the null secondaryCatalog nothing is nested inside
                                        // these ancestor entries.
                                        writeFileEntryRecursive( writer, basePath, ep,
                                                                 encryptFiles, preserveLinks,
                                                                 false, false, isAllEncrypted,
                                                                 defaultSubPath, secondaryCatalog,
                                                                 pendingPaths, pendingFiles,
                                                                 defaultSuffix, checkDeltas,
                                                                 mergeDelta, withChecksum );

                                        // Also marked under the prefixed key, so a later link
                                        // whose target is this ancestor counts as already listed.
                                        parentFiles.put( new KeyBase( pathKeyPrefix + fp ),
                                                         new BaseRecord( "" ) );
                                    }

                                } catch( BfsBackupJobException e )
                                {
                                }

                            }
                        }
                    }

                    // Below a link each listed directory is recorded under the prefixed key of its
                    // source path, so a later link to that directory is not walked a second time.
                    if( backJob.length() > 0 )
                    {
                        if( !parentFiles.containsKey( new KeyBase( pathKeyPrefix + ef.getFullPath() ) ) )
                        {
                            parentFiles.put( new KeyBase( pathKeyPrefix + ef.getFullPath() ),
                                             new BaseRecord( "" ) );
                        }
                    }
                }

                // create path of the directory
                String newDir = backJob;
                // A directory link continues at its canonical target; below a link a plain
                // directory continues at the source path plus its name; at top level newDir stays
                // empty and the listing uses effectivePath. Example: backJob /src and name d give
                // /src/d.
                if( ef.isFileSystemObjectToDir() )
                {
                    newDir = ef.getFileSystemObjectTargetCanonicalPath();
                }
                else if( backJob.length() > 0 )
                {
                    newDir += ( fileSeparator + ef.getName() );
                }

                // Below a link, the path handed down is the location under the link rather than
                // the source path.
                if( backJob.length() > 0 )
                {
                    effectivePath = path + fileSeparator + ef.getName();
                }

                // do not follow directory symbolic link if it has already been listed
                if( alreadyListed == false && ( !ef.isFileSystemObjectToDir() || followSymlinks ) )
                {
                    // Links are walked only when followSymlinks is set; the same restore job and
                    // the possibly narrowed isAllEncrypted are carried down.
                    writeFiles( effectivePath, parentFiles, newDir, restoreJob, isAllEncrypted );
                }
            }
        } // while
    }

    @SneakyThrows
    private void resolveLinkHash( BackupFile ef )
    {
        // Only link entries change: the link text is parsed and the target's catalog entry
        // supplies the hash path and name. @SneakyThrows lets checked exceptions from these calls
        // escape undeclared, so they end up in writeXml's Err element.
        if( ef.isLinkFile() )
        {
            String target = ef.getTarget();
            BackupFileLink fl = BackupFileLink.parseLink( target );

            BackupFile f = catalog.getTargetBackupFile( fl );

            ef.setHashedPath( f.getHashedPath() );
            ef.setHashedName( f.getHashedName() );
        }
    }

    /**
     * Writes all file entries starting from the root.
     */
    private void writeFromRoot()
        throws IOException
    {
        final String rootParent = "";
        final BackupFileMap parentFiles;

        // Same kind of per-write parent map as writeFromPath, opened here with explicit key and
        // record classes, and closed in finally even when the walk throws.
        parentFiles = BackupFileMap.open( tempDir,
                                          "Parents" + new Long( System.currentTimeMillis() ).toString(),
                                          KeyBase.class, BaseRecord.class, true );
        try
        {
            // Starts at the root with no link path and seeds isAllEncrypted with the recursive
            // flag.
            writeEntries( rootParent, parentFiles, "", recursive );
        } finally
        {
            parentFiles.close();
        }
    }

    /**
     * Writes the search result as XML entries for a specific parent directory.
     * 
     * @param path path of the parent directory
     * @param fileMap map of the parent paths that have already been written
     * @param leafStartingJob path of the directory to list when not empty
     * @param isAllEncrypted whether the delta chains may be written as encrypted raw files
     */
    private void writeEntries( final String path, final BackupFileMap fileMap,
                               String leafStartingJob, boolean isAllEncrypted )
        throws IOException
    {
        // Checked before listing so a cancelled write stops before querying the catalog for this
        // directory.
        if( cancelled )
            return;

        Iterator toComplete;
        // A non-empty leafStartingJob is the source directory when below a followed link;
        // otherwise the listing is taken from path.
        if( leafStartingJob.length() > 0 )
        {
            toComplete = catalog.listFilesFrom( leafStartingJob, fileQuery, "", "" );
        }
        else
        {
            toComplete = catalog.listFilesFrom( path, fileQuery, "", "" );
        }

        boolean generatedParents = false;

        while( toComplete.hasNext() )
        {
            if( cancelled )
                return;

            BackupFile ef = ( BackupFile ) toComplete.next();

            String fileSeparator = ef.getFileSeparator( platform );
            String destinationFilePath = "";

            if( leafStartingJob.length() > 0 )
            {
                String basePath = path;
                if( !path.endsWith( fileSeparator ) )
                {
                    basePath += fileSeparator;
                }
                destinationFilePath = basePath + ef.getName();
            }

            // Unlike writeFiles, this match also checks entry type and job ids against each
            // selection, and may query the catalog to do so.
            MatchResult eval = matchFile( ef, destinationFilePath, includePaths, excludePaths );
            boolean isMatchedPath = eval.isMatched();
            // True when some include or exclude lies strictly below the entry's own or destination
            // path, so a directory must still be walked.
            boolean isUnderSelection = isUnderSelection( ef, destinationFilePath, includePaths, excludePaths );

            // components.xml and writers.xml are always included
            if( skipSystemFiles
                && ( "components.xml".equals( ef.getName() ) || "writers.xml".equals( ef.getName() ) ) )
                isMatchedPath = true; // always included

            if( !isMatchedPath && !isUnderSelection )
            {
                continue;
            }

            if( leafStartingJob.length() > 0 && eval.isNested() )
                continue;

            String effectivePath = ef.getFullPath(); // This is the source path of the file.

            // This local shadows the field: it is the entry's in-backup job and drives the parent
            // lookups below.
            String backupJob = ef.getInBackupJob();
            // Entry's backup job, used as the starting job when findFirstFile searches for a link
            // target.
            String effectiveBackupJob = ef.getBackupJob();

            // If it is a file, we will write to the XML.
            if( !ef.isDir() )
            {
                if( isMatchedPath )
                {
                    if( fileQuery.isFiltering() && !generatedParents )
                    {
                        String parentPath = ef.getParent();

                        if( parentPath != null )
                        {
                            Stack pathStack = new Stack();
                            String targetJob = getTargetJob();

                            // Walks up to the root, pushing and marking each ancestor not yet in
                            // the map; popping then writes the topmost first. Example: for parent
                            // /a/b with /a already written, only /a/b and any higher unmarked
                            // ancestors are pushed.
                            do
                            {
                                if( fileMap.containsKey( new KeyBase( parentPath ) ) == false )
                                {
                                    pathStack.push( parentPath );
                                    fileMap.put( new KeyBase( parentPath ), new BaseRecord( "" ) );
                                }
                                parentPath = PathUtil.getParent( parentPath );
                            }
                            while( parentPath != null );

                            while( !pathStack.isEmpty() )
                            {
                                String key = ( String ) pathStack.pop();
                                BackupFile ep = null;

                                String theJob = backupJob;

                                // The ancestor is looked up in the entry's in-backup job, or in
                                // Current when that job sorts at or after the target job.
                                if( targetJob.length() > 0
                                    && backupJob.compareTo( targetJob ) >= 0 )
                                    theJob = "Current";

                                try
                                {
                                    // Unlike writeFiles, no restore job is passed to the lookup
                                    // here.
                                    ep = catalog.getCompletedBackupFile( theJob, key, "T", "", false, true );
                                } catch( BfsBackupJobException e1 )
                                {
                                    // try and search with "Current" backup job.
                                    if( !"Current".equals( theJob ) )
                                    {
                                        try
                                        {
                                            ep = catalog.getCompletedBackupFile( "Current", key, "T", "", false, true );
                                        } catch( BfsBackupJobException e1b )
                                        {
                                            // After Current also fails, every other job is tried
                                            // in sorted order, not only jobs after a restore job.
                                            Iterator jobs = loadJobNames( catalog ).iterator();
                                            while( jobs.hasNext() && ( ep == null ) )
                                            {
                                                String job = ( String ) jobs.next();
                                                if( !job.equals( "Current" ) )
                                                {
                                                    try
                                                    {
                                                        ep = catalog.getCompletedBackupFile( job, key, "T", "", false,
                                                                                    true );
                                                    } catch( BfsBackupJobException e1a )
                                                    {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if( ep != null )
                                {
                                    if( leafStartingJob.length() > 0 )
                                    {
                                        // trulyLJid is false here, so a directory written this way
                                        // gets J=ALL with its in-job in B, and DJOB=ALL unless it
                                        // is a directory link.
                                        writeFileEntryRecursive( writer, basePath, ep, encryptFiles,
                                                                 preserveLinks, false, false,
                                                                 isAllEncrypted, path, secondaryCatalog,
                                                                 pendingPaths, pendingFiles,
                                                                 defaultSuffix, checkDeltas, mergeDelta,
                                                                 withChecksum );

                                    }
                                    else
                                    {
                                        writeFileEntryRecursive( writer, basePath, ep, encryptFiles,
                                                                 preserveLinks, false, false,
                                                                 isAllEncrypted, defaultSubPath,
                                                                 secondaryCatalog, pendingPaths,
                                                                 pendingFiles, defaultSuffix, checkDeltas,
                                                                 mergeDelta, withChecksum );

                                    }
                                }
                            }
                            generatedParents = true;
                        }
                    }

                    if( ef.isDeltaFile() || ef.isLink2Delta() )
                    {
                        isAllEncrypted &= isAllEncrypted( ef );
                    }

                    if( isAllEncrypted || !( ef.isDeltaFile() || ef.isLink2Delta() ) )
                    {
                        String originFP = ef.getHashedPath();
                        String originHM = ef.getHashedName();

                        resolveLinkHash( ef );

                        if( leafStartingJob.length() > 0 )
                        {
                            // Below a link a fresh pendingPaths list is used, so a target already
                            // nested elsewhere may be nested again in this entry; checkDeltas
                            // fills the followSymlink position.
                            writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                     preserveLinks, false, false, isAllEncrypted,
                                                     path, catalog, new ArrayList(),
                                                     loadJobNames( catalog ), effectiveBackupJob,
                                                     checkDeltas, mergeDelta, withChecksum );
                        }
                        else
                        {
                            // Outside a link the shared pendingPaths is used, so each link target
                            // is nested at most once per write through this path.
                            writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                     preserveLinks, false, false, isAllEncrypted,
                                                     "", catalog, pendingPaths,
                                                     loadJobNames( catalog ), effectiveBackupJob,
                                                     checkDeltas, mergeDelta, withChecksum );
                        }

                        ef.setHashedPath( originFP );
                        ef.setHashedName( originHM );
                    }
                    else
                    {
                        // we need to copy the complete file chain
                        if( leafStartingJob.length() > 0 )
                        {
                            writeFileEntry( ef, encryptFiles, preserveLinks, path, mergeDelta );
                        }
                        else
                        {
                            writeFileEntry( ef, encryptFiles, preserveLinks, "", mergeDelta );
                        }
                    }

                } // if

            } // if file
            else
            {
                // Directory search
                boolean alreadyListed = false;

                if( !fileQuery.isFiltering() )
                {
                    boolean isWriteLink = false;
                    if( leafStartingJob.length() > 0 )
                    {

                        // Written with followSymlinks in the followSymlink position; the return
                        // value reports whether the link target was found and nested.
                        isWriteLink = writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                               preserveLinks, false, false, isAllEncrypted,
                                                               path, catalog, pendingPaths,
                                                               loadJobNames( catalog ), effectiveBackupJob,
                                                               followSymlinks, mergeDelta, withChecksum );
                    }
                    else
                    {
                        isWriteLink = writeFileEntryRecursive( writer, basePath, ef, encryptFiles,
                                                               preserveLinks, false, false, isAllEncrypted,
                                                               "", catalog, pendingPaths,
                                                               loadJobNames( catalog ), effectiveBackupJob,
                                                               followSymlinks, mergeDelta, withChecksum );
                    }
                    if( ef.isFileSystemObjectToDir() && followSymlinks && isWriteLink )
                    {
                        if( fileMap.containsKey( new KeyBase( pathKeyPrefix
                            + ef.getFileSystemObjectTargetCanonicalPath() ) ) )
                            alreadyListed = true;
                        else
                        {
                            // this is the first time directory symbolic link is being
                            // found, add it into the parentFiles map, to prevent
                            // duplicating directory listing in the next iterations.
                            fileMap.put( new KeyBase( pathKeyPrefix
                                + ef.getFileSystemObjectTargetCanonicalPath() ), new BaseRecord( "" ) );

                            Stack pathToSymLingDir = new Stack();
                            // walk up from the link target to the top of the filesystem
                            String parent = PathUtil.getParent( ef.getFileSystemObjectTargetCanonicalPath() );
                            do
                            {
                                // the parent has not been added into the parentFiles map.
                                // add into the stack to make sure the parent will be
                                // written to the XML document before its children.
                                if( fileMap.containsKey( new KeyBase( parent ) ) == false
                                    && isPathIncluded( parent, "", includePaths, excludePaths ) == false )
                                {
                                    pathToSymLingDir.push( parent );
                                    fileMap.put( new KeyBase( parent ), new BaseRecord( "" ) );
                                }
                                parent = PathUtil.getParent( parent );
                            }
                            while( parent != null );

                            String actualPath = "";
                            String fileSep = "" + PathUtil.getSeparator( ef.getFileSystemObjectTargetCanonicalPath() );
                            while( !pathToSymLingDir.isEmpty() )
                            {
                                String fp = ( String ) pathToSymLingDir.pop();
                                if( actualPath.length() > 0 )
                                    actualPath += fileSep;
                                actualPath += fp;

                                try
                                {
                                    String srcJob = ef.getInBackupJob();
                                    BackupFile ep = catalog.getCompletedBackupFile( srcJob, fp, "T",
                                                                           ef.getBackupJob(), false, true );
                                    if( ep == null && !"Current".equals( srcJob ) )
                                    {
                                        ep = catalog.getCompletedBackupFile( "Current", fp, "T",
                                                                    ef.getBackupJob(), false, true );
                                    }

                                    if( ep != null )
                                    {
                                        writeFileEntryRecursive( writer, basePath, ep,
                                                                 encryptFiles, preserveLinks,
                                                                 false, false, isAllEncrypted,
                                                                 defaultSubPath, secondaryCatalog,
                                                                 pendingPaths, pendingFiles,
                                                                 defaultSuffix, checkDeltas,
                                                                 mergeDelta, withChecksum );

                                        fileMap.put( new KeyBase( pathKeyPrefix + fp ),
                                                     new BaseRecord( "" ) );
                                    }

                                } catch( BfsBackupJobException e )
                                {
                                }

                            }
                        }
                    }

                    if( leafStartingJob.length() > 0 )
                    {
                        if( !fileMap.containsKey( new KeyBase( pathKeyPrefix + ef.getFullPath() ) ) )
                        {
                            fileMap.put( new KeyBase( pathKeyPrefix + ef.getFullPath() ),
                                         new BaseRecord( "" ) );
                        }
                    }
                }

                // create path of the directory
                String childPath = leafStartingJob;
                // A directory link continues at its canonical target; below a link a plain
                // directory continues at the source path plus separator and name; at top level
                // childPath stays empty and the listing uses effectivePath.
                if( ef.isFileSystemObjectToDir() )
                    childPath = ef.getFileSystemObjectTargetCanonicalPath();
                else if( leafStartingJob.length() > 0 )
                    childPath += ( fileSeparator + ef.getName() );

                if( leafStartingJob.length() > 0 )
                {
                    // Below a link, the path handed down is the location under the link rather
                    // than the source path.
                    effectivePath = path + fileSeparator + ef.getName();
                }

                // Links are walked only when followSymlinks is set and their target was not listed
                // before.
                if( alreadyListed == false && ( !ef.isFileSystemObjectToDir() || followSymlinks ) )
                    writeEntries( effectivePath, fileMap, childPath, isAllEncrypted );

            }

        } // while toComplete.hasNext
    }

    /**
     * Writes a delta file entry together with the entries of the backup files it depends on.
     */
    protected void writeFileEntry( BackupFile ep, boolean encryptName, boolean preserveLinks,
                                String basePath, boolean mergeDelta )
        throws IOException
    {
        // The chain starts with the delta itself; collectLinkChain appends the older versions it
        // depends on, and writeChain then picks which of them are written.
        ArrayList chain = new ArrayList( 50 );
        chain.add( ep );

        // Only versions from jobs sorting before this entry's own backup job are collected.
        collectLinkChain( chain, ep, ep.getFullPath(), ep.getBackupJob() );

        writeChain( chain, encryptName, preserveLinks, basePath, mergeDelta );
    }

    /**
     * This method will collect the link and targets related files.
     *
     * @param chain The chain to be filled.
     * @param ep The file whose chain is collected
     * @param fullPath The file full path
     * @param jobID The backup job the collected files must be older than
     */
    @SneakyThrows
    public void collectLinkChain( ArrayList chain, BackupFile ep, String fullPath, String jobID )
    {
        // Lists the versions kept in the parent directory for this full path; the loop filters by
        // full path again, and the order of this list decides which versions are met first.
        TimedCollection previousFiles = catalog.pageFiles( ep.getParent(), new NameFilter(), 0L,
                                                                -1L, fullPath, false, "", "", true );

        Collection list = previousFiles.getItems();
        // True when any listed version is a full backup or a link to one; this decides whether
        // links to deltas are followed to their targets.
        boolean isFundamentalFullBackupFile = hasFullBackup( new ArrayList( list ) );
        for( Iterator prevFiles = list.iterator(); prevFiles.hasNext(); )
        {
            BackupFile pf = ( BackupFile ) prevFiles.next();

            // Other paths and checksum companions are ignored.
            if( !fullPath.equals( pf.getFullPath() ) || pf.isChecksumPairFile() || pf.isLinkChecksumFile() )
                continue;

            // With no full version in the list, a link to a delta is replaced by its target's
            // chain, collected with the target's own backup job as the limit, and the scan ends.
            if( pf.isLink2Delta() && !isFundamentalFullBackupFile )
            {
                // We will chain the LC/LD target file as we construct it.
                BackupFile targetFile = catalog.getBackupFileByRef( pf.getTarget() );

                collectLinkChain( chain, targetFile, targetFile.getFullPath(), targetFile
                                                                                        .getBackupJob() );
                break;
            }

            // Versions not older than jobID are skipped; while the chain holds only the start, an
            // incremental-delta link also skips versions outside its own full backup job.
            if( jobID.compareTo( pf.getBackupJob() ) <= 0
                || ( chain.size() == 1 && ep.isLink2IncDelta()
                    && !ep.getFullBackupJob().equals( pf.getBackupJob() ) ) )
                continue;

            // A D version brings in the full version of its full backup job; the scan stops as
            // soon as the chain contains any full version or link to one.
            if( "D".equals( pf.getType() ) )
            {
                if( !containsLinkTo( pf, chain ) )
                    chain.add( pf );

                BackupFile fullBackupFile = findFullBackup( pf.getFullBackupJob(), fullPath,
                                                            list );
                if( fullBackupFile != null && !containsLinkTo( fullBackupFile, chain ) )
                    chain.add( fullBackupFile );

                // stop once the chain contains a full backup file
                if( hasFullBackup( chain ) )
                    break;
            }
            else if( pf.isFullBackupFile() || pf.isLink2Full() )
            {
                // A full version ends the chain, unless the start is an incremental delta and this
                // version's in-job sorts before the start's in-job, in which case it is passed
                // over and the scan goes on.
                if( !ep.isIncDeltaFile()
                    || !( pf.getInBackupJob().compareTo( ep.getInBackupJob() ) < 0 ) )
                {
                    if( !containsLinkTo( pf, chain ) )
                    {
                        chain.add( pf );
                    }
                    break; // done
                }
            }
            else if( pf.isLink2Delta() )
            {
                // With a full version present, a link to a delta is kept as an ordinary member and
                // the scan goes on.
                if( isFundamentalFullBackupFile )
                {
                    if( !containsLinkTo( pf, chain ) )
                        chain.add( pf );

                    continue;
                }

                if( !containsLinkTo( pf, chain ) )
                {
                    chain.add( pf );
                }

                // We will chain the LC/LD target file as we construct it.
                BackupFile targetFile = catalog.getBackupFileByRef( pf.getTarget() );

                collectLinkChain( chain, targetFile, targetFile.getFullPath(), targetFile
                                                                                        .getBackupJob() );
                break;
            }
            else
            {
                // Any other version, incremental ones included, is appended in listing order
                // unless a link already stands for it.
                if( !containsLinkTo( pf, chain ) )
                {
                    chain.add( pf );
                }
            }
        }
    }

    /**
     * Returns true at the first full backup or link to a full backup; an empty list gives false.
     */
    public static boolean hasFullBackup( ArrayList chain )
    {
        boolean hasFullBacked = false;

        Iterator chainFiles = chain.iterator();
        while( chainFiles.hasNext() )
        {
            BackupFile pf = ( BackupFile ) chainFiles.next();
            if( pf.isFullBackupFile() || pf.isLink2Full() )
            {
                hasFullBacked = true;
                break;
            }
        }

        return hasFullBacked;
    }

    /**
     * Tells whether pf is already represented by a link in the chain: each link's text is parsed
     * and its source job, target job, path and type are compared with pf's in-job, backup job,
     * full path and type. The comparison runs only when pf's reverse link is non-empty, and a link
     * that fails to parse ends the search with false.
     */
    private static boolean containsLinkTo( BackupFile pf, ArrayList chain )
    {
        boolean found = false;

        Iterator chainFiles = chain.iterator();
        while( chainFiles.hasNext() )
        {
            BackupFileLink l;

            BackupFile cfile = ( BackupFile ) chainFiles.next();
            if( cfile.isLinkFile() && !"".equals( pf.getReverseLink() ) )
            {
                String targetPath = cfile.getTarget();
                try
                {
                    l = BackupFileLink.parseLink( targetPath );
                } catch( Exception e ) // parseLink throws BfsException undeclared
                {
                    break;
                }

                String sourceJob = l.getSourceJob();
                String targetJob = l.getTargetJob();
                String path = l.getPath();
                String type = l.getExtra();

                if( sourceJob.equals( pf.getInBackupJob() ) && targetJob.equals( pf.getBackupJob() )
                    && path.equals( pf.getFullPath() ) && type.equals( pf.getType() ) )
                {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns the first version with this full path that is a full backup or a link to one and
     * whose full backup job equals backupJob, or null when there is none.
     */
    private static BackupFile findFullBackup( String backupJob, String fullPath, Collection list )
    {
        BackupFile fullBackupFile = null;

        Iterator files = list.iterator();
        while( files.hasNext() )
        {

            BackupFile pf = ( BackupFile ) files.next();
            if( !fullPath.equals( pf.getFullPath() ) )
                continue;

            if( ( pf.isFullBackupFile() || pf.isLink2Full() ) && backupJob.equals( pf.getFullBackupJob() ) )
            {
                fullBackupFile = pf;
                break;
            }
        }

        return fullBackupFile;
    }

    /**
     * Writes the entries of a file chain, each entry together with the entry it is based on.
     */
    private void writeChain( ArrayList chain, boolean encryptName, boolean preserveLinks,
                             String basePath, boolean mergeDelta )
        throws IOException
    {
        ArrayList chainr = new ArrayList( 5 );

        Iterator files = chain.iterator();
        // The first chain member decides the pairing; the chain always holds at least the entry
        // writeFileEntry put in.
        if( files.hasNext() )
        {
            BackupFile f = ( BackupFile ) files.next();

            // A full version or link to one is written alone, paired only with the placeholder.
            if( f.isFullBackupFile() || f.isLink2Full() )
            {
                chainr.add( f );
            }
            else if( "D".equals( f.getType() ) || f.isLink2DiffDelta() )
            {
                // A D version or differential link is paired with the first full version anywhere
                // in the chain; without one an ERROR element is written in place of the whole
                // chain.
                BackupFile ff = findFirstFullBackup( chain );
                if( ff == null )
                {
                    // An error has been encountered.
                    writeMissingFullError( writer, f );
                    return;
                }
                chainr.add( f );
                chainr.add( ff );
            }
            else
            {
                // An incremental start with nothing after it has no base, so the error element is
                // written instead.
                if( files.hasNext() )
                { // Has more to come?
                    chainr.add( f );
                    BackupFile tf;
                    // One pass over the chain appends each member whose backup job equals the
                    // current entry's full backup job and then continues from that member.
                    // Example: I3 based on job2, I2 in job2 based on job1, and F in job1, listed
                    // in that order, give I3, I2, F.
                    for( Iterator chainFiles = chain.iterator(); chainFiles.hasNext(); )
                    {
                        tf = ( BackupFile ) chainFiles.next();
                        if( tf.getBackupJob().equals( f.getFullBackupJob() ) )
                        {
                            chainr.add( tf );
                            f = tf;
                        }
                    }
                }
                else
                {
                    writeMissingFullError( writer, f );
                    return;
                }
            }
        }

        // The instance basePath is written as E, while the basePath parameter becomes the prefix
        // for N.
        writeChainEntries( this.basePath, writer, chainr, encryptName, preserveLinks, basePath, mergeDelta );
    }

    private void writeChainEntries( String basePath, Writer writer, ArrayList list, boolean encryptName,
                                    boolean preserveLinks, String bkpfsp, boolean mergeDelta )
        throws IOException
    {
        // Placeholder that pairs with the last member: a copy of the first member with job and
        // crypto Dummy, type F and size 0. Example: [D, F] writes D based on F, then F based on
        // the placeholder.
        BackupFile cl = new BackupFile( ( ( BackupFile ) list.get( 0 ) ) );
        cl.setBackupJob( "Dummy" );
        cl.setType( "F" );
        cl.setCrypto( "Dummy" );
        cl.setFileSize( 0L );

        int len = list.size();
        for( int i = 0; i < len; i++ )
        {
            BackupFile f = ( BackupFile ) list.get( i );

            boolean arrived = false;
            BackupFile f1 = nextEntry( list, i );
            if( f1 == null )
            {
                arrived = true;
                f1 = cl;
            }
            String originFP = f.getHashedPath();
            String originHM = f.getHashedName();

            // Hash fields of a link member are swapped for its target's while writing and restored
            // right after.
            resolveLinkHash( f );

            // Arguments bind by position: preserveLinks fills encryptMailHeader, bkpfsp the base
            // prefix, skipLinkCheck writeLinkTarget and mergeDelta encryptLinkTarget.
            writeDeltaFileDetailed( writer, basePath, f, f1, encryptName, preserveLinks, bkpfsp,
                                    skipLinkCheck, mergeDelta );

            f.setHashedPath( originFP );
            f.setHashedName( originHM );

            // Reaching the placeholder means the last member was written, so the loop ends here.
            if( arrived )
                return;
        }
    }

    /**
     * Member after position i, or null when i is the last index.
     */
    private BackupFile nextEntry( ArrayList chain, int i )
    {
        int j = ( i + 1 );
        if( chain.size() > j )
        {
            return ( BackupFile ) chain.get( j );
        }
        else
        {
            return null;
        }
    }

    /**
     * First full version or link to one in list order, or null when the list has none.
     */
    public static BackupFile findFirstFullBackup( ArrayList list )
    {
        Iterator files = list.iterator();
        while( files.hasNext() )
        {
            BackupFile fileEntry = ( BackupFile ) files.next();

            if( fileEntry.isFullBackupFile() || fileEntry.isLink2Full() )
            {
                return fileEntry;
            }
        }
        return null;
    }

    /**
     * Checks the entry against every include, then every exclude, and stores the outcome in the
     * shared matchResult: matched overall, matched through the destination path (nested) and
     * matched through its own path (exact). Unlike matchPath, types and job ids are compared too,
     * and a longer matching path wins over a shorter one. Catalog errors other than
     * BfsBackupJobException propagate as BfsException.
     */
    private MatchResult matchFile( final BackupFile ef, String destPath, final List includePaths,
                                   final List excludePaths )
        throws BfsException
    {
        boolean isMatched = false;
        boolean isMatchedEffectivePath = false;
        boolean isMatchedDestinationPath = false;
        String effectivePath = ef.getFullPath();
        String fileType = ef.getType();
        String jobid = ef.getBackupJob();
        String ljid = ef.getInBackupJob();
        String matchedPath = "";
        String matchedDestinationPath = "";

        // Include paths
        for( int i = 0; i < includePaths.size(); i++ )
        {
            int allFlag = 0;
            String guardCharacter = ( String ) includePaths.get( i );
            String strJobId = "";
            String strLJid = "";
            String matchingType = "";
            String temp = "";
            // Peels off the trailing marker first: -1, Current, or a job-sized suffix that is kept
            // as matchingType.
            if( guardCharacter.length() > 0 )
            {
                if( guardCharacter.endsWith( "-1" ) )
                {
                    // C-1 or CD-1
                    temp = guardCharacter.substring( 0, guardCharacter.length() - 2 );
                }
                else if( guardCharacter.endsWith( "Current" ) == true )
                {
                    matchingType = "Current";
                    temp = guardCharacter.substring( 0, guardCharacter.length()
                        - "Current".length() );
                }
                else
                {
                    matchingType = guardCharacter
                                                 .substring( guardCharacter.length()
                                                     - BackupSetInterface.jobSuffixLength );
                    temp = guardCharacter.substring( 0, guardCharacter.length()
                        - BackupSetInterface.jobSuffixLength );
                }

                // Then the type: a final LC or LD is two letters, anything else one. Example:
                // /a/bT leaves path /a/b with type T.
                guardCharacter = temp.substring( temp.length() - 2 );
                if( ( ! ( "LC".equals( guardCharacter )
                    || "LD".equals( guardCharacter ) ) ) == true )
                {
                    // one character type
                    guardCharacter = temp.substring( temp.length() - 1 );
                    temp = temp.substring( 0, temp.length() - 1 ); // For file name
                }
                else
                {
                    // LC, LD
                    temp = temp.substring( 0, temp.length() - 2 ); // For file name
                }
            }

            // Then up to two job fields, read from the end: first the in-backup job id (Current,
            // ALL or a job-sized tail), then the backup job id (ALL or a job-sized tail); ALL in
            // either place sets allFlag.
            if( temp.endsWith( "Current" ) == true )
            {
                strJobId = temp.substring( temp.length() - BackupSetInterface.currentLength );
                temp = temp.substring( 0, temp.length() - BackupSetInterface.currentLength );
            }
            else if( temp.endsWith( "ALL" ) == true )
            {
                temp = temp.substring( 0, temp.length() - BackupSetInterface.allLength );
                allFlag = 1;
            }
            else
            {
                // With >= a remainder exactly one suffix long is taken wholly as a job id, leaving
                // an empty path.
                if( temp.length() >= BackupSetInterface.jobSuffixLength )
                {
                    strJobId = temp.substring( temp.length() - BackupSetInterface.jobSuffixLength );
                    temp = temp.substring( 0, temp.length() - BackupSetInterface.jobSuffixLength );
                }
            }

            if( temp.endsWith( "ALL" ) == true )
            {
                temp = temp.substring( 0, temp.length() - BackupSetInterface.allLength );
                allFlag = 1;
            }
            else
            {

                if( temp.length() >= BackupSetInterface.jobSuffixLength )
                {
                    strLJid = temp.substring( temp.length() - BackupSetInterface.jobSuffixLength );
                    temp = temp.substring( 0, temp.length() - BackupSetInterface.jobSuffixLength );
                }
            }

            // An empty path returns at once with the shared result as it stands, which holds the
            // previous call's values or all true before any call, and later selections are not
            // examined.
            if ( "".equals(temp) )
            	return matchResult;

            // For a named job the selection's type is checked against the catalog; with no
            // destination path the found entry's type replaces it. A BfsBackupJobException turns C
            // or CD into LC and any other type into LD.
            if( allFlag == 0 )
            {
                try
                {
                    if( destPath.length() > 0 )
                    {
                        catalog.getBackupFile( strJobId, effectivePath, guardCharacter, strLJid );
                    }
                    else
                    {
                        guardCharacter = catalog.getBackupFile( strJobId, temp, guardCharacter, strLJid ).getType();
                    }
                } catch( BfsBackupJobException e )
                {
                    if( "C".equals( guardCharacter )
                        || "CD".equals( guardCharacter ) )
                    {
                        guardCharacter = "LC";
                    }
                    else
                    {
                        guardCharacter = "LD";
                    }
                }
            }

            // Skips only an ALL selection carrying a job marker that names this very directory for
            // a different in-backup job.
            if( allFlag != 1 || ef.isDir() == false || matchingType.length() <= 0
                || ef.getFullPath().equals( temp ) == false || ef.getInBackupJob().equals( matchingType ) )
            {
                // Same type: the path must be equal, and each job id that is given must equal the
                // entry's; the source path and the destination path are tested separately.
                if( isSameType( guardCharacter, fileType ) == true )
                {
                    if( ( strLJid.equals( "" ) || jobid.equals( strLJid ) ) && temp.equals( effectivePath )
                        && ( strJobId.equals( "" ) || ljid.equals( strJobId ) ) )
                    {
                        matchedPath = temp; // Matched
                        isMatched = true;
                        isMatchedEffectivePath = true;
                    }
                    if( destPath.length() > 0 )
                    {
                        if( ( strLJid.equals( "" ) || jobid.equals( strLJid ) ) && temp.equals( destPath )
                            && ( strJobId.equals( "" ) || ljid.equals( strJobId ) ) )
                        {
                            matchedDestinationPath = temp;
                            isMatched = true;
                            isMatchedDestinationPath = true;
                        }
                    }
                }
                else
                {
                    // A tree selection covers the entry when the selection path is an ancestor of
                    // it, confirmed by walking parents so /a/bc is not taken as inside /a/b; a
                    // longer match found earlier is kept.
                    if( "T".equals( guardCharacter ) == true )
                    {
                        if( ( ef.isDir() )
                            || ( effectivePath.length() > temp.length() ) )
                        {
                            if( ( effectivePath.startsWith( temp ) && effectivePath.length() >= temp
                                .length() ) && ( matchedPath.length() < temp.length() ) )
                            {
                                String jdir = effectivePath;
                                do
                                {
                                    if( jdir.equals( temp ) )
                                    {
                                        matchedPath = temp; // Matched directory in the
                                                            // list to be used to test exclude
                                        isMatched = true;
                                        isMatchedEffectivePath = true;
                                        break;
                                    }
                                    jdir = PathUtil.getParent( jdir );
                                }
                                while( jdir != null );

                                // the destination path is not tested for this entry
                                continue;
                            }

                            // The destination path is tried only when the source path was not a
                            // prefix candidate for this selection.
                            if( destPath.length() > 0 )
                            {
                                if( ( ( ef.isDir() ) || ( destPath.length() > temp.length() ) )
                                    && ( destPath.startsWith( temp ) && destPath.length() >= temp
                                        .length() ) && ( matchedDestinationPath.length() < temp.length() ) )
                                {
                                    String jdir = destPath;
                                    do
                                    {
                                        if( jdir.equals( temp ) )
                                        {
                                            matchedDestinationPath = temp;
                                            isMatched = true;
                                            isMatchedDestinationPath = true;
                                            break;
                                        }
                                        jdir = PathUtil.getParent( jdir );
                                    }
                                    while( jdir != null );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Exclude paths
        for( int i = 0; i < excludePaths.size(); i++ )
        {
            int allFlag = 0;
            String guardCharacter = ( String ) excludePaths.get( i );
            String strJobId = "";
            String strLJid = "";
            String matchingType = "";
            String temp = "";
            // Parsed like the includes, except that job tails are split off only when the
            // remainder is longer than the suffix length.
            if( guardCharacter.length() > 0 )
            {
                if( guardCharacter.endsWith( "-1" ) )
                {
                    // C-1 or CD-1
                    temp = guardCharacter.substring( 0, guardCharacter.length() - 2 );
                }
                else if( guardCharacter.endsWith( "Current" ) == true )
                {
                    matchingType = "Current";
                    temp = guardCharacter.substring( 0, guardCharacter.length()
                        - "Current".length() );
                }
                else
                {
                    matchingType = guardCharacter.substring( guardCharacter.length()
                        - BackupSetInterface.jobSuffixLength );
                    temp = guardCharacter.substring( 0, guardCharacter.length()
                        - BackupSetInterface.jobSuffixLength );
                }

                guardCharacter = temp.substring( temp.length() - 2 );
                if( ( ! ( "LC".equals( guardCharacter )
                    || "LD".equals( guardCharacter ) ) ) == true )
                {
                    // one character type
                    guardCharacter = temp.substring( temp.length() - 1 );
                    temp = temp.substring( 0, temp.length() - 1 ); // For file name
                }
                else
                {
                    // LC, LD
                    temp = temp.substring( 0, temp.length() - 2 ); // For file name
                }
            }

            if( temp.endsWith( "Current" ) == true )
            {
                strJobId = temp.substring( temp.length() - BackupSetInterface.currentLength );
                temp = temp.substring( 0, temp.length() - BackupSetInterface.currentLength );
            }
            else if( temp.endsWith( "ALL" ) == true )
            {
                temp = temp.substring( 0, temp.length() - BackupSetInterface.allLength );
                allFlag = 1;
            }
            else
            {
                if( temp.length() > BackupSetInterface.jobSuffixLength )
                {
                    strJobId = temp.substring( temp.length() - BackupSetInterface.jobSuffixLength );
                    temp = temp.substring( 0, temp.length() - BackupSetInterface.jobSuffixLength );
                }
            }

            if( temp.endsWith( "ALL" ) == true )
            {
                temp = temp.substring( 0, temp.length() - BackupSetInterface.allLength );
                allFlag = 1;
            }
            else
            {
                if( temp.length() > BackupSetInterface.jobSuffixLength )
                {
                    strLJid = temp.substring( temp.length() - BackupSetInterface.jobSuffixLength );
                    temp = temp.substring( 0, temp.length() - BackupSetInterface.jobSuffixLength );
                }
            }

            if( allFlag == 0 )
            {
                try
                {
                    // The type is validated by the stripped path here, even when a destination
                    // path is set.
                    catalog.getBackupFile( strJobId, temp, guardCharacter, strLJid );
                } catch( BfsBackupJobException e )
                {
                    if( "C".equals( guardCharacter )
                        || "CD".equals( guardCharacter ) )
                    {
                        guardCharacter = "LC";
                    }
                    else
                    {
                        guardCharacter = "LD";
                    }
                }
            }

            if( allFlag != 1 || ef.isDir() == false || matchingType.length() <= 0
                || ef.getFullPath().equals( temp ) == false || ef.getInBackupJob().equals( matchingType ) )
            {
                boolean noTreeType = !"T".equals( fileType ) && !"T".equals( guardCharacter );
                boolean samePath = temp.equals( effectivePath );
                if( destPath.length() > 0 )
                    samePath |= temp.equals( destPath );
                boolean sameType = guardCharacter.equals( fileType );
                boolean sameJob = strLJid.equals( jobid );
                boolean sameInJob = strJobId.equals( ljid );
                boolean bothDelta = "D".equals( guardCharacter ) && "D".equals( fileType );
                boolean bothIncremental = "I".equals( guardCharacter ) && "I".equals( fileType );
                boolean bothLinkDelta = "LD".equals( guardCharacter ) && "LD".equals( fileType );

                // Unless the selection is ALL, it applies only when its in-job id equals the
                // entry's in-backup job.
                if( allFlag != 0
                    || ( sameInJob && ( !noTreeType || !samePath || sameType )
                        && ( !bothDelta || sameJob || !samePath )
                        && ( !bothIncremental || sameJob || !samePath )
                        && ( !bothLinkDelta || sameJob || !samePath ) ) )
                {
                    // An exclude wins only if its path is longer than the current match. Example:
                    // include /a and exclude /a/b against /a/b/c leave the entry unmatched, while
                    // a matching exclude /a against include /a/b leaves it matched.
                    if( effectivePath.startsWith( temp ) && effectivePath.length() >= temp.length()
                        && matchedPath.length() < temp.length() )
                    {
                        String jdir = effectivePath;

                        do
                        {
                            if( jdir.equals( temp ) )
                            {
                                // Mark to exclude this path
                                matchedPath = temp;
                                isMatched = false;
                                isMatchedEffectivePath = false;
                                break;
                            }
                            jdir = PathUtil.getParent( jdir );
                        }
                        while( jdir != null );

                        // the destination path is not tested for this entry
                        continue;
                    }

                    if( destPath.length() > 0 )
                    {

                        if( destPath.startsWith( temp ) && destPath.length() >= temp.length() )
                        {

                            if( matchedDestinationPath.length() < temp.length() )
                            {
                                String jdir = destPath;

                                do
                                {
                                    if( jdir.equals( temp ) )
                                    {
                                        // Mark to exclude this path
                                        matchedDestinationPath = temp;
                                        isMatched = false;
                                        isMatchedDestinationPath = false;
                                        break;
                                    }
                                    jdir = PathUtil.getParent( jdir );
                                }
                                while( jdir != null );
                            }
                        }
                    }
                }
            }
        }
        // Exact and nested are reported separately so callers can tell a source-path match from a
        // destination-path one.
        return setMatchResult( isMatched, isMatchedDestinationPath, isMatchedEffectivePath );
    }

    private boolean isSameType( String guardCharacter, String fileType )
    {
        boolean asLDType = ( "F".equals( guardCharacter ) && "F"
            .equals( fileType ) );
        boolean asDType = ( "D".equals( guardCharacter ) && "D"
            .equals( fileType ) );
        boolean asIType = ( "I".equals( guardCharacter ) && "I"
            .equals( fileType ) );
        boolean asDSymType = ( "LD".equals( guardCharacter ) && "LD"
            .equals( fileType ) );
        return ( asLDType || asDType || asIType || asDSymType );
    }

    /**
     * Answers whether the entry is an ancestor of some include or exclude path, by its own or its
     * destination path, so a directory that is not selected itself is still walked. Includes are
     * parsed as in matchFile; excludes lose the type and then up to two job tails.
     */
    private boolean isUnderSelection( final BackupFile ef, String dstPath, final List includePaths,
                                      final List excludePaths )
        throws BfsException
    {
        String effectivePath = ef.getFullPath();

        /*
         * Returns true if an include or exclude entry lies below the file path or the destination
         * path.
         */

        for( int i = 0; i < includePaths.size(); i++ )
        {
            int allFlag = 0;
            String guardCharacter = ( String ) includePaths.get( i );
            String strJobId = "";
            String strLJid = "";
            String temp = "";
            if( guardCharacter.length() > 0 )
            {
                if( guardCharacter.endsWith( "-1" ) )
                {
                    // C-1 or CD-1
                    temp = guardCharacter.substring( 0, guardCharacter.length() - 2 );
                }
                else if( guardCharacter.endsWith( "Current" ) == true )
                {
                    temp = guardCharacter.substring( 0, guardCharacter.length()
                        - "Current".length() );
                }
                else
                {
                    temp = guardCharacter.substring( 0, guardCharacter.length()
                        - BackupSetInterface.jobSuffixLength );
                }

                guardCharacter = temp.substring( temp.length() - 2 );
                if( ( ! ( "LC".equals( guardCharacter )
                    || "LD".equals( guardCharacter ) ) ) == true )
                {
                    // one character type
                    guardCharacter = temp.substring( temp.length() - 1 );
                    temp = temp.substring( 0, temp.length() - 1 ); // For file name
                }
                else
                {
                    // LC, LD
                    temp = temp.substring( 0, temp.length() - 2 ); // For file name
                }
            }

            if( temp.endsWith( "Current" ) == true )
            {
                strJobId = temp.substring( temp.length() - BackupSetInterface.currentLength );
                temp = temp.substring( 0, temp.length() - BackupSetInterface.currentLength );
            }
            else if( temp.endsWith( "ALL" ) == true )
            {
                temp = temp.substring( 0, temp.length() - BackupSetInterface.allLength );
                allFlag = 1;
            }
            else
            {
                if( temp.length() >= BackupSetInterface.jobSuffixLength )
                {
                    strJobId = temp.substring( temp.length() - BackupSetInterface.jobSuffixLength );
                    temp = temp.substring( 0, temp.length() - BackupSetInterface.jobSuffixLength );
                }
            }

            if( temp.endsWith( "ALL" ) == true )
            {
                temp = temp.substring( 0, temp.length() - BackupSetInterface.allLength );
                allFlag = 1;
            }
            else if( temp.length() >= BackupSetInterface.jobSuffixLength )
            {
                strLJid = temp.substring( temp.length() - BackupSetInterface.jobSuffixLength );
                temp = temp.substring( 0, temp.length() - BackupSetInterface.jobSuffixLength );
            }

            // An empty include path ends the test with false, leaving later selections unchecked.
            if ( "".equals(temp) )
            	return false;
            
            if( allFlag == 0 )
            {
                try
                {
                    catalog.getBackupFile( strJobId, temp, guardCharacter, strLJid );
                } catch( BfsBackupJobException e )
                {
                    if( "C".equals( guardCharacter ) || "CD".equals( guardCharacter ) )
                    {
                        guardCharacter = "LC";
                    }
                    else
                    {
                        guardCharacter = "LD";
                    }
                }
            }

            // Strictly below only: equal paths do not count, and the parent walk rejects plain
            // string prefixes. Example: /a/b/c lies below /a/b, /a/bc does not.
            if( temp.startsWith( effectivePath ) && temp.length() > effectivePath.length() )
            {
                String jdir = temp;

                do
                {
                    if( jdir.equals( effectivePath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
            else if( dstPath.length() > 0 && temp.startsWith( dstPath ) && temp.length() > dstPath.length() )
            {
                String jdir = temp;

                do
                {
                    if( jdir.equals( dstPath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
        }

        for( int i = 0; i < excludePaths.size(); i++ )
        {
            String guardCharacter = ( String ) excludePaths.get( i );
            if( guardCharacter.length() > 0 )
            {
                // Exclude strings lose the type letters, then Current, ALL or a job-sized tail,
                // then ALL or another job-sized tail.
                String typeSuffix = guardCharacter.substring( guardCharacter.length() - 2 );

                if( ( ! ( "LC".equals( typeSuffix ) || "LD".equals( typeSuffix ) ) ) == true )
                {
                    // one character type
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 1 ); // For
                    // file
                    // name
                }
                else
                {
                    // LC, LD
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 2 ); // For
                    // file
                    // name
                }
            }

            if( guardCharacter.endsWith( "Current" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.currentLength );
            }
            else if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() > BackupSetInterface.jobSuffixLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - BackupSetInterface.jobSuffixLength );
                }
            }

            if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() > BackupSetInterface.jobSuffixLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - BackupSetInterface.jobSuffixLength );
                }
            }

            // Same strict-ancestor test as for includes, first by source path, then by destination
            // path.
            if( guardCharacter.startsWith( effectivePath ) && guardCharacter.length() > effectivePath
                .length() )
            {
                String jdir = guardCharacter;

                do
                {
                    if( jdir.equals( effectivePath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
            else if( dstPath.length() > 0 && guardCharacter.startsWith( dstPath )
                && guardCharacter.length() > dstPath.length() )
            {
                String jdir = guardCharacter;

                do
                {
                    if( jdir.equals( dstPath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
        }

        return false;
    }

    private MatchResult matchFileEntry( BackupFile ef, String destinationPath, List includePaths,
                                        List excludePaths )
    {

        return matchPath( ef.getFullPath(), destinationPath, includePaths, excludePaths );
    }

    /**
     * Path-only match: type and job tails are cut off and discarded, the longest include ancestor
     * of the path or destination path sets the flags, and a longer exclude ancestor clears them.
     * The catalog is never consulted, so it can also test bare link-ancestor paths.
     */
    private MatchResult matchPath( String path, String destinationPath, List includePaths,
                                   List excludePaths )
    {
        boolean isMatched = false;
        boolean isMatchedEffectivePath = false;
        boolean isMatchedDestinationPath = false;
        String effectivePath = path;
        String matchedPath = "";
        String matchedDestinationPath = "";

        for( int i = 0; i < includePaths.size(); i++ )
        {
            String guardCharacter = ( String ) includePaths.get( i );
            if( guardCharacter.length() > 0 )
            {
                // Type letters first: two for LC or LD, otherwise one.
                String typeSuffix = guardCharacter.substring( guardCharacter.length() - 2 );

                if( ( ! ( "LC".equals( typeSuffix ) || "LD".equals( typeSuffix ) ) ) == true )
                {
                    // one character type
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 1 ); // For
                    // file
                    // name
                }
                else
                {
                    // LC, LD
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 2 ); // For
                    // file
                    // name
                }
            }
            // Current loses its 7 letters; a tail of at least 19 characters loses its last 19 as a
            // job id. Example: /dir followed by a 19-character job id and T becomes /dir.
            if( guardCharacter.endsWith( "Current" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - currentKeyLength );
            }
            else if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() >= timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() >= timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            // An empty path returns the shared result unchanged and stops the check.
            if ( "".equals(guardCharacter) )
            	return matchResult;
            
            // Unlike matchFile, the source and the destination paths are both tested for every
            // include.
            if( ( effectivePath.startsWith( guardCharacter ) && effectivePath.length() >= guardCharacter
                .length() ) && ( matchedPath.length() < guardCharacter.length() ) )
            {
                String jdir = effectivePath;

                do
                {
                    if( jdir.equals( guardCharacter ) )
                    {
                        matchedPath = guardCharacter; // Matched
                        isMatched = true;
                        isMatchedEffectivePath = true;
                        break;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }

            if( ( destinationPath.length() > 0 && ( destinationPath.startsWith( guardCharacter ) && destinationPath
                .length() >= guardCharacter.length() ) ) && ( matchedDestinationPath.length() < guardCharacter.length() ) )
            {
                String jdir = destinationPath;

                do
                {
                    if( jdir.equals( guardCharacter ) )
                    {
                        matchedDestinationPath = guardCharacter; // Matched
                        isMatched = true;
                        isMatchedDestinationPath = true;
                        break;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
        }

        for( int i = 0; i < excludePaths.size(); i++ )
        {
            String guardCharacter = ( String ) excludePaths.get( i );
            if( guardCharacter.length() > 0 )
            {
                String typeSuffix = guardCharacter.substring( guardCharacter.length() - 2 );
                if( ( ! ( "LC".equals( typeSuffix ) || "LD".equals( typeSuffix ) ) ) == true )
                {
                    // one character type
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 1 ); // For
                    // file
                    // name
                }
                else
                {
                    // LC, LD
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 2 ); // For
                    // file
                    // name
                }
            }

            if( guardCharacter.endsWith( "Current" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - currentKeyLength );
            }
            else if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                // For excludes a tail is split only when the remainder is longer than 19
                // characters.
                if( guardCharacter.length() > timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() > timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            // A longer exclude ancestor clears the flags that an include set.
            if( ( effectivePath.startsWith( guardCharacter ) && effectivePath.length() >= guardCharacter
                .length() ) && ( matchedPath.length() < guardCharacter.length() ) )
            {
                String jdir = effectivePath;

                do
                {
                    if( jdir.equals( guardCharacter ) )
                    {
                        matchedPath = guardCharacter; // Matched
                        isMatched = false;
                        isMatchedEffectivePath = false;
                        break;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }

            if( ( destinationPath.length() > 0 && ( destinationPath.startsWith( guardCharacter ) && destinationPath
                .length() >= guardCharacter.length() ) ) && ( matchedDestinationPath.length() < guardCharacter.length() ) )
            {
                String jdir = destinationPath;

                do
                {
                    if( jdir.equals( guardCharacter ) )
                    {
                        matchedDestinationPath = guardCharacter; // Matched
                        isMatched = false;
                        isMatchedDestinationPath = false;
                        break;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
        }
        return setMatchResult( isMatched, isMatchedDestinationPath, isMatchedEffectivePath );
    }

    private boolean isIncluded( final BackupFile ef, String dstPath, final List includePaths,
                                final List excludePaths )
    {
        return isPathIncluded( ef.getFullPath(), dstPath, includePaths, excludePaths );
    }

    /**
     * Ancestor test on paths only, with the same suffix stripping as matchPath: true as soon as
     * any include or exclude lies strictly below path or destinationPath.
     */
    private boolean isPathIncluded( String path, String destinationPath, final List includePaths,
                                    final List excludePaths )
    {
        String effectivePath = path;

        for( int i = 0; i < includePaths.size(); i++ )
        {
            String guardCharacter = ( String ) includePaths.get( i );
            if( guardCharacter.length() > 0 )
            {
                String typeSuffix = guardCharacter.substring( guardCharacter.length() - 2 );

                if( ( ! ( "LC".equals( typeSuffix ) || "LD".equals( typeSuffix ) ) ) == true )
                {
                    // one character type
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 1 ); // For
                    // file
                    // name
                }
                else
                {
                    // LC, LD
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 2 ); // For
                    // file
                    // name
                }
            }
            if( guardCharacter.endsWith( "Current" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - currentKeyLength );
            }
            else if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() >= timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() >= timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            // An empty include path ends the test with false, leaving later selections unchecked.
            if ( "".equals(guardCharacter) )
            	return false;
            
            if( ( guardCharacter.startsWith( effectivePath ) && guardCharacter.length() > effectivePath
                .length() ) )
            {
                String jdir = guardCharacter;

                do
                {
                    if( jdir.equals( effectivePath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }

            if( destinationPath.length() > 0 && guardCharacter.startsWith( destinationPath )
                && guardCharacter.length() > destinationPath.length() )
            {
                String jdir = guardCharacter;

                do
                {
                    if( jdir.equals( destinationPath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );
            }
        }

        for( int i = 0; i < excludePaths.size(); i++ )
        {
            String guardCharacter = ( String ) excludePaths.get( i );
            if( guardCharacter.length() > 0 )
            {
                String typeSuffix = guardCharacter.substring( guardCharacter.length() - 2 );
                if( ( ! ( "LC".equals( typeSuffix ) || "LD".equals( typeSuffix ) ) ) == true )
                {
                    // one character type
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 1 ); // For
                    // file
                    // name
                }
                else
                {
                    // LC, LD
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length() - 2 ); // For
                    // file
                    // name
                }
            }

            if( guardCharacter.endsWith( "Current" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - currentKeyLength );
            }
            else if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() > timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            if( guardCharacter.endsWith( "ALL" ) == true )
            {
                guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                    - BackupSetInterface.allLength );
            }
            else
            {
                if( guardCharacter.length() > timestampLength )
                {
                    guardCharacter = guardCharacter.substring( 0, guardCharacter.length()
                        - timestampLength );
                }
            }

            if( ( guardCharacter.startsWith( effectivePath ) && guardCharacter.length() > effectivePath
                .length() ) )
            {
                String jdir = guardCharacter;

                do
                {
                    if( jdir.equals( effectivePath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );

            }

            if( destinationPath.length() > 0 && guardCharacter.startsWith( destinationPath )
                && guardCharacter.length() > destinationPath.length() )
            {
                String jdir = guardCharacter;

                do
                {
                    if( jdir.equals( destinationPath ) )
                    {
                        return true;
                    }
                    jdir = PathUtil.getParent( jdir );
                }
                while( jdir != null );

            }
        }

        return false;
    }

    /**
     * Decides whether a delta can be written as one entry: every version of the file with the same
     * in-backup job must be an encrypted raw file, at least one must be a full backup or link to
     * one, and the versions must follow each other by job; the answer is also kept in
     * allEncryptedCache.
     */
    private boolean isAllEncrypted( final BackupFile ef )
    {
        if( cachedPath.equals( ef.getFullPath() ) )
            return allEncryptedCache;

        // Lists the versions of the path from its parent, in the order the catalog returns them.
        TimedCollection catalogs = catalog.pageFiles( ef.getParent(), new NameFilter(), 0L, -1L,
                                                           ef.getFullPath(), false, "", "", true );

        allEncryptedCache = true;

        boolean hasRelatedFullBackup = false;
        long ljid = -1L;

        for( Iterator prevFiles = catalogs.getItems().iterator(); prevFiles.hasNext(); )
        {
            BackupFile pf = ( BackupFile ) prevFiles.next();

            // Versions from other in-backup jobs are ignored.
            if( !pf.getInBackupJob().equals( ef.getInBackupJob() ) )
                continue;

            if( pf.isFullBackupFile() || pf.isLink2Full() )
            {
                hasRelatedFullBackup = true;
            }

            // A single version that is not an encrypted raw file fails the whole chain.
            if( !pf.isEncryptedRaf() )
            {
                allEncryptedCache = false;
                break;
            }

            if( ljid == -1L )
            {
                pf.getLongFullBackupJob();
            }
            else if( pf.getLongBackupJob() != ljid )
            {
                // A version whose backup job differs from the previous version's full backup job
                // breaks the chain, and the result is false.
                allEncryptedCache = false;
                if( debugEnabled )
                {
                    String msg = "[RestoreXML.getIsAllEncryptedRaf] Delta chain of file "
                        + pf.getFile().getPath() + " is broken.";
                    System.out.println( msg );
                }
                break;
            }

            // Remembers this version's full backup job for the comparison with the next version.
            ljid = pf.getLongFullBackupJob();
        }

        // A chain with no full version or link to one counts as not all encrypted.
        if( !hasRelatedFullBackup )
            allEncryptedCache = false;

        return allEncryptedCache;
    }

    /**
     * Writes the ROOT start tag.
     */
    public static final void writeStartTag( Writer writer )
        throws IOException
    {
        if( debugEnabled )
        {
            System.out.println( "[RestoreXML.writeStartTag] called" );
        }
        writer.write( "<ROOT>" );
    }

    /**
     * Writes the ROOT end tag.
     */
    public static final void writeEndTag( Writer writer )
        throws IOException
    {
        if( debugEnabled )
        {
            System.out.println( "[RestoreXML.writeStartTag] called" );
        }
        writer.write( "</ROOT>" );
    }

    /**
     * Convenience form with no name or mail-header encoding and no prefix.
     */
    public static void writeDeltaFile( Writer writer, String basePath, BackupFile ep,
                                       BackupFile ef, boolean writeLinkTarget )
        throws IOException
    {
        writeDeltaFileWithOptions( writer, basePath, ep, ef, false, false, "", writeLinkTarget );
    }

    /**
     * Adds name and mail-header encoding and a prefix; link target paths, when written, stay
     * unencoded.
     */
    public static void writeDeltaFileWithOptions( Writer writer, String basePath, BackupFile ep,
                                                  BackupFile ef, boolean encryptName,
                                                  boolean encryptMailHeader, String basePrefix, boolean writeLinkTarget )
        throws IOException
    {
        writeDeltaFileDetailed( writer, basePath, ep, ef, encryptName, encryptMailHeader,
                                basePrefix, writeLinkTarget, false );
    }

    /**
     * Writes one self-closing F element for version ep together with attributes of ef, the version
     * it is applied to: B, R, Z, ENCRYPT_KEY and usually FT come from ef, everything else from ep.
     * Each value passes through xmlAttribute and is escaped there.
     */
    public static void writeDeltaFileDetailed( Writer writer, String basePath, BackupFile ep,
                                               BackupFile ef, boolean encryptName,
                                               boolean encryptMailHeader, String basePrefix, boolean writeLinkTarget,
                                               boolean encryptLinkTarget )
        throws IOException
    {
        String lastModified = ep.getLastModified();
        boolean isDeleted = ep.isDeleted();

        // Values above this 17-digit threshold are read as yyyyMMddHHmmssSSS in the default time
        // zone and turned into epoch milliseconds, an unparsable one becoming 0; smaller values
        // are written as they are. A non-numeric value throws NumberFormatException.
        if( Long.parseLong( lastModified ) > 19700000000000000L )
        {
            TimeZone tz = TimeZone.getDefault();

            Date dateTime = null;
            dateTime = DateFormatter.parse( lastModified, "yyyyMMddHHmmssSSS", Locale.US, tz );

            if( dateTime != null )
                lastModified = Long.toString( dateTime.getTime() );
            else
                lastModified = "0";
        }

        String jobid = ep.getInBackupJob();

        // For files a logical deletion also counts as deleted.
        if( ep.isFile() )
            isDeleted = ep.isLogicallyDeleted() || isDeleted;

        if( debugEnabled )
        {
            String msg = "[RestoreXML.writeDeltaFile] FullPath=" + ep.getFullPath();
            System.out.println( msg );
        }

        String fileType = ep.getType();
        String effectiveType = ef.getType();

        // A link reports as its type the last character of its target text, for ep and for its
        // base alike.
        if( ep.isLinkFile() )
        {
            String target = ep.getTarget();
            fileType = target.substring( target.length() - 1 );
        }

        if( ef.isLinkFile() )
        {
            String target = ef.getTarget();
            effectiveType = target.substring( target.length() - 1 );
        }

        writer.write( "<F" );
        writer.write( xmlAttribute( "E", basePath ) );
        writer.write( xmlAttribute( "J", jobid ) );
        writer.write( xmlBooleanAttribute( "D", isDeleted ) );

        String actualFullPath = ep.getFullPath();

        // A prefix replaces the directory part with prefix, the path's own separator and the name.
        // Example: prefix /restore and /data/a.txt give /restore/a.txt.
        if( basePrefix.length() > 0 )
        {
            actualFullPath = basePrefix + PathUtil.getSeparator( actualFullPath ) + ep.getName();
        }

        // A name is Base64 encoded only when encryptName is set and either all files are to be
        // encoded or the name needs XML encoding.
        if( encryptName
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( actualFullPath ) ) )
        {
            writer.write( xmlAttribute( "ENCRYPT", "Y" ) );
            writer.write( xmlAttribute( "N", encodeValue( actualFullPath ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "ENCRYPT", "N" ) );
            writer.write( xmlAttribute( "N", actualFullPath ) );
        }

        writer.write( xmlAttribute( "T", lastModified ) );
        writer.write( xmlLongAttribute( "S", ep.getDataSize() ) );
        writer.write( xmlLongAttribute( "O", ep.getOriginalFileSize() ) );
        writer.write( xmlAttribute( "C", ep.getCrypto() ) );
        writer.write( xmlAttribute( "Y", fileType ) );

        writer.write( xmlAttribute( "DJOB", ep.getBackupJob() ) );
        writer.write( xmlAttribute( "B", ef.getInBackupJob() ) );
        // A D version always reports F as FT; any other reports the base version's type.
        writer
              .write( xmlAttribute( "FT", "D".equals( fileType ) ? "F" : effectiveType ) );
        writer.write( xmlAttribute( "R", ef.getCrypto() ) );
        writer.write( xmlLongAttribute( "Z", ef.getDataSize() ) );

        String exMailId = ep.getExMailId();
        writer.write( xmlAttribute( "MID", ( exMailId == null ) ? "" : exMailId ) );

        String exMailFrom = ep.getExMailFrom();
        if( encryptMailHeader
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( exMailFrom ) ) )
        {
            writer.write( xmlAttribute( "EMFROM", "Y" ) );
            writer.write( xmlAttribute( "MFROM", ( exMailFrom == null ) ? "" : encodeValue( exMailFrom ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "EMFROM", "N" ) );
            writer.write( xmlAttribute( "MFROM", ( exMailFrom == null ) ? "" : exMailFrom ) );
        }

        String exMailTo = ep.getExMailTo();
        if( encryptMailHeader && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( exMailTo ) ) )
        {
            writer.write( xmlAttribute( "EMTO", "Y" ) );
            writer.write( xmlAttribute( "MTO", ( exMailTo == null ) ? "" : encodeValue( exMailTo ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "EMTO", "N" ) );
            writer.write( xmlAttribute( "MTO", ( exMailTo == null ) ? "" : exMailTo ) );
        }

        String exMailSub = ep.getExMailSubject();
        if( exMailSub == null )
            exMailSub = "";

        // The subject depends on encryptName, not on encryptMailHeader.
        if( encryptName
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( exMailSub ) ) )
        {
            writer.write( xmlAttribute( "EMSUB", "Y" ) );
            writer.write( xmlAttribute( "MSUB", encodeValue( exMailSub ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "EMSUB", "N" ) );
            writer.write( xmlAttribute( "MSUB", exMailSub ) );
        }

        String exMailRecievedDate = ep.getExMailRecievedDate();
        writer.write( xmlAttribute( "MRDATE", ( exMailRecievedDate == null ) ? ""
                                                                             : exMailRecievedDate ) );
        String exMailSentDate = ep.getExMailSentDate();
        writer.write( xmlAttribute( "MSDATE", ( exMailSentDate == null ) ? "" : exMailSentDate ) );

        // A permission string that would need encoding is dropped rather than encoded.
        String fpmit = ep.getFilePermission();
        if( XmlUtil.needsEncoding( fpmit ) )
            fpmit = "";
        writer.write( xmlAttribute( "FPMIT", ( fpmit == null ) ? "" : fpmit ) );

        String nodeType = ep.getExtType();
        writer.write( xmlAttribute( "ETYPE", ( nodeType == null ) ? "" : nodeType ) );

        String displayName = ep.getDisplayName();
        // A display name needing encoding is dropped; any other is Base64 encoded, so EDN is
        // either empty or Base64.
        if( XmlUtil.needsEncoding( displayName ) )
            displayName = "";
        writer.write( xmlAttribute( "EDN", ( displayName == null ) ? "" : encodeValue( displayName ) ) );
        String actualOriginalFileSize = ep.getActualOrgFileSize();
        writer.write( xmlAttribute( "AOSIZE", ( actualOriginalFileSize == null ) ? ""
                                                                                 : actualOriginalFileSize ) );
        String encryptKey = ef.getEncryptKey();
        writer.write( xmlAttribute( "ENCRYPT_KEY", ( encryptKey == null ) ? "" : encryptKey ) );

        // CN is always the plain full path here, even when N is encoded or prefixed.
        writer.write( xmlAttribute( "CN", ep.getFullPath() ) );
        // Link target attributes are optional here, unlike in writeFileEntryRecursive where they
        // are always written.
        if( writeLinkTarget )
        {
            writeFileSystemObjectTarget( ep, writer, encryptLinkTarget );
        }

        writer.write( xmlAttribute( "HP", ep.getHashedPath() ) );
        writer.write( xmlAttribute( "HM", ep.getHashedName() ) );

        writeChecksum( ep, writer );

        writer.write( "/>" );
    }

    /**
     * Writes a file entry with its own backup job ids and an encoded name where needed.
     */
    public static final void writeFileEntryDefault( Writer writer, String basePath, BackupFile file )
        throws IOException
    {
        // trulyJid true makes a directory carry its own jobs in J and DJOB.
        writeFileEntryWithFlags( writer, basePath, file, true, false );
    }

    public static final void writeFileEntryWithFlags( Writer writer, String basePath,
                                                      BackupFile file, boolean trulyJid,
                                                      boolean trulyLJid )
        throws IOException
    {
        // No encoding, no merging and no prefix; link following is requested, but the null catalog
        // set further down means nothing is nested.
        writeFileEntryWithOptions( writer, basePath, file, false, false, trulyJid,
                                   trulyLJid, false, "", true );
    }

    public static final void writeFileEntryWithOptions( Writer writer, String basePath,
                                                        BackupFile file, boolean encryptName,
                                                        boolean encryptMailHeader, boolean trulyJid,
                                                        boolean trulyLJid, boolean mergeDelta,
                                                        String basePrefix, boolean followSymlink )
        throws IOException
    {

        // Supplies a null catalog and fresh lists, so link targets are never nested by this form.
        writeFileEntryCatalog( writer, basePath, file, encryptName, encryptMailHeader, trulyJid,
                               trulyLJid, mergeDelta, basePrefix, null, new ArrayList(),
                               new ArrayList(), "", followSymlink );
    }

    public static final boolean writeFileEntryCatalog( Writer writer, String basePath,
                                                       BackupFile file, boolean encryptName,
                                                       boolean encryptMailHeader, boolean trulyJid,
                                                       boolean trulyLJid, boolean mergeDelta,
                                                       String basePrefix, BackupSetBasic catalog,
                                                       ArrayList pendingPaths, Collection pendingFiles,
                                                       String defaultSuffix, boolean followSymlink )
        throws IOException
    {

        // Link target paths and CN are always written unencoded by this form.
        return writeFileEntryRecursive( writer, basePath, file, encryptName, encryptMailHeader, trulyJid, trulyLJid, mergeDelta,
                                        basePrefix, catalog, pendingPaths, pendingFiles, defaultSuffix, followSymlink, false, false );
    }

    /**
     * Writes a file entry as XML.
     * 
     * @param followSymlink write the entry of the symbolic link target inside this entry
     * @param encryptLinkTarget encode the symbolic link target paths where needed
     * @param recursiveName encode the canonical name where needed
     * @return whether the entry of a symbolic link target has been written
     */
    public static final boolean writeFileEntryRecursive( Writer writer, String basePath,
                                                         BackupFile file, boolean encryptName,
                                                         boolean encryptMailHeader, boolean trulyJid,
                                                         boolean trulyLJid, boolean mergeDelta,
                                                         String basePrefix, BackupSetBasic catalog,
                                                         ArrayList pendingPaths, Collection pendingFiles,
                                                         String defaultSuffix, boolean followSymlink,
                                                         boolean encryptLinkTarget, boolean recursiveName )
        throws IOException
    {
        String jobid = file.getInBackupJob();
        boolean isDeleted = file.isDeleted();
        String lastModified = file.getLastModified();

        boolean followSymbolicFile = false;

        // Values above this 17-digit threshold are read as yyyyMMddHHmmssSSS in the default time
        // zone and turned into epoch milliseconds, an unparsable one becoming 0; a non-numeric
        // value throws NumberFormatException.
        if( Long.parseLong( lastModified ) > 19700000000000000L )
        {
            TimeZone tz = TimeZone.getDefault();

            Date dateTime = null;
            dateTime = DateFormatter.parse( lastModified, "yyyyMMddHHmmssSSS", Locale.US, tz );

            if( dateTime != null )
                lastModified = Long.toString( dateTime.getTime() );
            else
                lastModified = "0";
        }

        if( file.isFile() )
        {
            // An F-type file with a positive delta count, a logically deleted file and a
            // delta-deleted file are all written with D=Y.
            boolean isThereIcrementalFile = file.getType().equals( "F" ) && file.getNumOfDeltaMade() > 0;
            isDeleted = file.isLogicallyDeleted() || isDeleted || isThereIcrementalFile;

            if( file.isDeltaDeleted() )
            {
                isDeleted = true;
            }
        }

        // A directory uses only its own deleted flag, whatever was derived above.
        if( file.isDir() )
            isDeleted = file.isDeleted();

        if( debugEnabled )
        {
            String msg = "[RestoreXML.writeFile] FullPath=" + file.getFullPath();
            System.out.println( msg );
        }

        String fileType = file.getType();

        // A full version or link to one is never merged, whatever the caller asked.
        if( ( file.isFullBackupFile() || file.isLink2Full() ) )
            mergeDelta = false;

        // A merged delta is announced as a plain F file; an unmerged link takes its type from the
        // last character of its target text.
        if( mergeDelta )
        {
            if( file.isFile() )
                fileType = "F";
        }
        else
        {
            if( file.isLinkFile() )
            {
                String target = file.getTarget();
                fileType = target.substring( target.length() - 1 );
            }
        }

        writer.write( "<F" );
        writer.write( xmlAttribute( "E", basePath ) );

        // With either truly flag a directory carries its own in-job in J; otherwise J is ALL and
        // the in-job moves to B.
        if( file.isDir() )
        {
            if( trulyJid == true )
                writer.write( xmlAttribute( "J", jobid ) );
            else if( trulyLJid == true )
                writer.write( xmlAttribute( "J", jobid ) );
            else
            {
                writer.write( xmlAttribute( "J", "ALL" ) );
                writer.write( xmlAttribute( "B", file.getInBackupJob() ) );
            }
        }
        else
        {
            writer.write( xmlAttribute( "J", jobid ) );
        }

        writer.write( xmlBooleanAttribute( "D", isDeleted ) );

        String actualFullPath = file.getFullPath();

        // The prefix is used only when it contains its own separator; N is then the prefix, a
        // separator if it lacks a trailing one, and the name. Example: prefix /mnt/x and name a
        // give /mnt/x/a, while prefix x keeps the full path.
        if( basePrefix.length() > 0 )
        {
            String prefix = basePrefix;

            String dirserp = "" + PathUtil.getSeparator( prefix );

            if( basePrefix.indexOf( dirserp ) >= 0 )
            {
                if( !basePrefix.endsWith( dirserp ) )
                {
                    prefix += dirserp;
                }
                actualFullPath = prefix + file.getName();
            }
            else
            {
                actualFullPath = file.getFullPath();
            }
        }

        if( encryptName
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( actualFullPath ) ) )
        {
            writer.write( xmlAttribute( "ENCRYPT", "Y" ) );
            writer.write( xmlAttribute( "N", encodeValue( actualFullPath ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "ENCRYPT", "N" ) );
            writer.write( xmlAttribute( "N", actualFullPath ) );
        }

        writer.write( xmlAttribute( "T", lastModified ) );
        writer.write( xmlLongAttribute( "S", file.getDataSize() ) );

        // Directories without a truly flag get DJOB=ALL, except directory links, which keep their
        // own backup job.
        if( file.isDir() )
        {
            if( trulyJid == true )
                writer.write( xmlAttribute( "DJOB", file.getBackupJob() ) );
            else if( trulyLJid == true )
                writer.write( xmlAttribute( "DJOB", file.getBackupJob() ) );
            else
            {
                // a directory reached through a symbolic link keeps its own backup job
                if( file.isFileSystemObjectToDir() )
                {
                    writer.write( xmlAttribute( "DJOB", file.getBackupJob() ) );
                }
                else
                    writer.write( xmlAttribute( "DJOB", "ALL" ) );
            }
        }
        else
        {
            writer.write( xmlAttribute( "DJOB", file.getBackupJob() ) );
        }

        // A merged delta reports its actual original size text in O instead of the numeric
        // original size.
        if( mergeDelta && ( file.isDeltaFile() || file.isLink2Delta() ) )
        {
            writer.write( xmlAttribute( "O", file.getActualOrgFileSize() ) );
        }
        else
        {
            writer.write( xmlLongAttribute( "O", file.getOriginalFileSize() ) );
        }

        String crypto = file.getCrypto();

        // For a merged entry the crypto string is rebuilt with an empty key, and with delta turned
        // off for delta files and links to deltas.
        if( mergeDelta )
        {
            BackupSetting secs = new BackupSetting();
            secs.setCrypto( crypto );
            secs.setEncryptKey( "" );
            if( file.isDeltaFile() || file.isLink2Delta() )
                secs.setDeltaEnabled( false );
            crypto = secs.toCryptoString();
        }

        writer.write( xmlAttribute( "C", crypto ) );

        writer.write( xmlAttribute( "Y", fileType ) );

        String exMailId = file.getExMailId();
        writer.write( xmlAttribute( "MID", ( exMailId == null ) ? "" : exMailId ) );

        String exMailFrom = file.getExMailFrom();
        if( encryptMailHeader
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( exMailFrom ) ) )
        {
            writer.write( xmlAttribute( "EMFROM", "Y" ) );
            writer.write( xmlAttribute( "MFROM", ( exMailFrom == null ) ? "" : encodeValue( exMailFrom ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "EMFROM", "N" ) );
            writer.write( xmlAttribute( "MFROM", ( exMailFrom == null ) ? "" : exMailFrom ) );
        }

        String exMailTo = file.getExMailTo();
        if( encryptMailHeader && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( exMailTo ) ) )
        {
            writer.write( xmlAttribute( "EMTO", "Y" ) );
            writer.write( xmlAttribute( "MTO", ( exMailTo == null ) ? "" : encodeValue( exMailTo ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "EMTO", "N" ) );
            writer.write( xmlAttribute( "MTO", ( exMailTo == null ) ? "" : exMailTo ) );
        }

        String exMailSub = file.getExMailSubject();
        if( exMailSub == null )
            exMailSub = "";

        if( encryptName
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( exMailSub ) ) )
        {
            writer.write( xmlAttribute( "EMSUB", "Y" ) );
            writer.write( xmlAttribute( "MSUB", encodeValue( exMailSub ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "EMSUB", "N" ) );
            writer.write( xmlAttribute( "MSUB", exMailSub ) );
        }

        String exMailRecievedDate = file.getExMailRecievedDate();
        writer.write( xmlAttribute( "MRDATE", ( exMailRecievedDate == null ) ? ""
                                                                             : exMailRecievedDate ) );
        String exMailSentDate = file.getExMailSentDate();
        writer.write( xmlAttribute( "MSDATE", ( exMailSentDate == null ) ? "" : exMailSentDate ) );

        String fpmit = file.getFilePermission();
        if( XmlUtil.needsEncoding( fpmit ) )
            fpmit = "";
        writer.write( xmlAttribute( "FPMIT", ( fpmit == null ) ? "" : fpmit ) );

        String nodeType = file.getExtType();
        writer.write( xmlAttribute( "ETYPE", ( nodeType == null ) ? "" : nodeType ) );

        String displayName = file.getDisplayName();
        if( XmlUtil.needsEncoding( displayName ) )
            displayName = "";
        writer.write( xmlAttribute( "EDN", ( displayName == null ) ? "" : encodeValue( displayName ) ) );
        String actualOriginalFileSize = file.getActualOrgFileSize();
        writer.write( xmlAttribute( "AOSIZE", ( actualOriginalFileSize == null ) ? ""
                                                                                 : actualOriginalFileSize ) );
        String encryptKey = file.getEncryptKey();
        writer.write( xmlAttribute( "ENCRYPT_KEY", ( encryptKey == null ) ? "" : encryptKey ) );
        writeFileSystemObjectTarget( file, writer, encryptLinkTarget );

        // Y only for a merged delta or a merged link to a delta.
        boolean inMergeDelta = mergeDelta && ( file.isDeltaFile() || file.isLink2Delta() );
        writer.write( xmlBooleanAttribute( "MERGE_DELTA", inMergeDelta ) );

        String realCanoName = file.getFullPath();
        // CN encoding depends on recursiveName, independent of encryptName.
        if( recursiveName && XmlUtil.needsEncoding( realCanoName ) )
        {
            writer.write( xmlAttribute( "ENCRYPT_CN", "Y" ) );
            writer.write( xmlAttribute( "CN", encodeValue( realCanoName ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "ENCRYPT_CN", "N" ) );
            writer.write( xmlAttribute( "CN", realCanoName ) );
        }

        writer.write( xmlAttribute( "HP", file.getHashedPath() ) );
        writer.write( xmlAttribute( "HM", file.getHashedName() ) );

        writeChecksum( file, writer );

        // Only with a catalog, a pending list and followSymlink set does the element stay open so
        // the link target can be nested; otherwise it closes at once.
        if( file.isFileSystemObject() && catalog != null
            && pendingPaths != null && followSymlink )
        {
            writer.write( ">" );

            BackupFile ep = null;

            try
            {
                // The link itself and its target are recorded; a target already pending is not
                // searched again, so circular links end.
                if( !pendingPaths.contains( file.getFullPath() ) )
                    pendingPaths.add( file.getFullPath() );

                if( !pendingPaths.contains( file
                                               .getFileSystemObjectTargetCanonicalPath() ) )
                {
                    pendingPaths.add( file
                                         .getFileSystemObjectTargetCanonicalPath() );

                    // Directory links look for a T entry, others for an F entry, searching from
                    // defaultSuffix and the link's backup job over the given job list.
                    if( file.isFileSystemObjectToDir() )
                        ep = findFirstFile( catalog, file
                                                         .getFileSystemObjectTargetCanonicalPath(),
                                            "T", defaultSuffix, file.getBackupJob(), pendingFiles );
                    else
                        ep = findFirstFile( catalog, file
                                                         .getFileSystemObjectTargetCanonicalPath(),
                                            "F", defaultSuffix, file.getBackupJob(), pendingFiles );

                    if( ep != null )
                    {
                        followSymbolicFile = true;
                        // The nested entry uses an empty prefix, always follows further links and
                        // shares the same pending list.
                        writeFileEntryRecursive( writer, basePath, ep, encryptName,
                                                 encryptMailHeader, trulyJid, trulyLJid, mergeDelta,
                                                 "", catalog, pendingPaths, pendingFiles,
                                                 defaultSuffix, true, encryptLinkTarget,
                                                 recursiveName );
                    }
                }
            } catch( Exception e )
            {
                // Lookup and write failures are printed and swallowed, so the element still
                // receives its closing tag.
                e.printStackTrace();
            }

            writer.write( "</F>" );
        }
        else
            writer.write( "/>" );

        // True only when a target entry was found and written inside this element.
        return followSymbolicFile;
    }

    /**
     * Y for true, N for false.
     */
    public static final String xmlBooleanAttribute( String key, boolean is )
    {
        return xmlAttribute( key, is ? "Y" : "N" );
    }

    public static final String xmlLongAttribute( String key, long value )
    {
        return xmlAttribute( key, Long.toString( value ) );
    }

    /**
     * Builds the key, an equals sign and the quoted value with a space on each side, the value
     * escaped by XmlUtil; example: S and 12 give S="12" padded by spaces, so attributes can be
     * concatenated directly.
     */
    public static final String xmlAttribute( String key, String value )
    {
        StringBuffer buf = new StringBuffer( 100 );
        buf.append( " " );
        buf.append( key );
        buf.append( "=\"" );
        buf.append( XmlUtil.escape( value ) );
        buf.append( "\" " );
        return buf.toString();
    }

    /**
     * Null gives an empty string; otherwise the UTF-8 bytes are Base64 encoded. Example: a gives
     * YQ==.
     */
    public static String encodeValue( String plainValue )
        throws UnsupportedEncodingException
    {
        if( plainValue == null )
            return "";

        byte[] rawValue = plainValue.getBytes( "UTF8" );
        return Base64Codec.encode( rawValue );
    }

    /**
     * Reports a delta whose full backup cannot be found as an ERROR element naming its path,
     * in-job and full backup job.
     */
    protected void writeMissingFullError( Writer writer, BackupFile ef )
        throws IOException
    {
        String strError = "[StartRestore.writeBkpFileInfo]  Cannot find full backup for delta file. "
            + "[Delta File] Path =" + "'" + ef.getFullPath()
            + "' Job=" + "'" + ef.getInBackupJob() + "'" + " [Previous Backup File] Job ="
            + "'" + ef.getFullBackupJob() + "'";

        writeErrorTag( writer, ef.getFullPath(), strError );
    }

    /**
     * The path is encoded whenever it needs XML encoding, regardless of the name-encoding
     * settings; the message goes escaped into R.
     */
    public static void writeErrorTag( Writer writer, String path, String errorMsg )
        throws IOException
    {
        writer.write( "<ERROR" );

        if( XmlUtil.needsEncoding( path ) )
        {
            writer.write( xmlAttribute( "ENCRYPT", "Y" ) );
            writer.write( xmlAttribute( "N", encodeValue( path ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "ENCRYPT", "N" ) );
            writer.write( xmlAttribute( "N", path ) );
        }

        writer.write( xmlAttribute( "R", errorMsg ) );
        writer.write( "/>" );
    }

    /**
     * Loaded once per writer and sorted in place by BackupSetInterface.jobNameOrder, so
     * listJobNames must return a List; later calls return the same list whatever catalog they
     * pass, and a null catalog before the first load gives null.
     */
    private Collection loadJobNames( BackupSetBasic srcCatalog )
    {
        if( sortedJobNames == null && srcCatalog != null )
        {
            sortedJobNames = srcCatalog.listJobNames();
            Collections.sort( ( List ) sortedJobNames, BackupSetInterface.jobNameOrder );
        }
        return sortedJobNames;
    }

    /**
     * @param srcCatalog catalog to search
     * @param path canonical path
     * @param type file type
     * @param srcJob backup job to start from, or "all"
     * @param effBackupJob backup job of the symbolic link
     * @param jobNames list of sorted job names
     * @return found file or <code>null</code>
     */
    private static BackupFile findFirstFile( BackupSetBasic srcCatalog, String path, String type,
                                             String srcJob, String effBackupJob, Collection jobNames )
    {
        // A null job list returns null at once.
        if( jobNames == null )
            return null;

        BackupFile ep = null;
        Collection selectedJobNames = new ArrayList();
        // Keeps Current, jobs not sorting before srcJob, and, when srcJob is all, jobs sorting
        // after effBackupJob.
        for( Iterator i = jobNames.iterator(); i.hasNext(); )
        {
            String jobName = ( String ) i.next();
            if( jobName.compareTo( "Current" ) != 0 && jobName.compareTo( srcJob ) < 0
                && ( !"all".equals( srcJob ) || jobName.compareTo( effBackupJob ) <= 0 ) )
                continue;
            selectedJobNames.add( jobName );
        }

        // Directories: the first kept job in list order that has a matching entry wins; any
        // exception gives null.
        if( "T".equals( type ) )
        {
            try
            {
                for( Iterator i = selectedJobNames.iterator(); i.hasNext(); )
                {
                    String jobName = ( String ) i.next();
                    ep = srcCatalog.findBackupFile( jobName, path, type, "" );
                    if( ep != null )
                        break;
                }
            } catch( Exception e )
            {
                ep = null;
            }
        }
        else
        {
            // F only now
            final BackupFileList fl = srcCatalog.listBackupFiles( "Current", path, "F", false );

            for( Iterator i = selectedJobNames.iterator(); i.hasNext(); )
            {
                String jobName = ( String ) i.next();
                String fromJob;
                if( "all".equals( srcJob ) )
                    fromJob = effBackupJob;
                else
                    fromJob = srcJob;
                if( jobName.compareTo( fromJob ) > 0 && !"Current".equals( jobName ) )
                    fl.addAll( srcCatalog.listBackupFiles( jobName, path, "F", false ) );
            }

            for( Iterator fi = fl.iterator(); fi.hasNext(); )
            {
                BackupFile bkpFile = ( BackupFile ) fi.next();
                // Incomplete entries and checksum companions are passed over.
                if( bkpFile.isCompleted() == false || bkpFile.isChecksumPairFile()
                    || bkpFile.isDeltaChecksumFile() || bkpFile.isLinkChecksumFile() )
                    continue;

                // For all: start with the first version and move to an earlier one while the pick
                // is at or after effBackupJob. Otherwise the last version in list order whose job
                // does not sort after srcJob wins.
                if( "all".equals( srcJob ) )
                {
                    if( ep == null )
                        ep = bkpFile;
                    else if( ep.getBackupJob().compareTo( effBackupJob ) >= 0
                        && bkpFile.getBackupJob().compareTo( ep.getBackupJob() ) < 0 )
                        ep = bkpFile;
                }
                else
                {
                    if( bkpFile.getBackupJob().compareTo( srcJob ) <= 0 )
                    {
                        ep = bkpFile;
                    }
                }
            }
        }
        return ep;
    }

    /**
     * Writes the object type, target path, target type and canonical target path; both paths are
     * Base64 encoded under the same rule as names, ESLTAR and ESLTARC saying which, and a null
     * path is written empty.
     */
    private static void writeFileSystemObjectTarget( BackupFile file, Writer writer,
                                                     boolean encryptName )
        throws IOException
    {
        writer.write( xmlAttribute( "FILE_SYSTEM_OBJECT_TYPE",
                                    String.valueOf( file.getFileSystemObjectType() ) ) );

        String element = file.getFileSystemObjectTargetPath();
        if( encryptName
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( element ) ) )
        {
            writer.write( xmlAttribute( "ESLTAR", "Y" ) );
            writer.write( xmlAttribute( "FILE_SYSTEM_OBJECT_TARGET_PATH",
                                        ( element == null ) ? "" : encodeValue( element ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "ESLTAR", "N" ) );
            writer.write( xmlAttribute( "FILE_SYSTEM_OBJECT_TARGET_PATH",
                                        ( element == null ) ? "" : element ) );
        }

        element = String.valueOf( file.getFileSystemObjectTargetType() );
        writer.write( xmlAttribute( "FILE_SYSTEM_OBJECT_TARGET_TYPE", element ) );

        element = file.getFileSystemObjectTargetCanonicalPath();
        if( encryptName
            && ( BackupSetInterface.encryptAllFiles || XmlUtil.needsEncoding( element ) ) )
        {
            writer.write( xmlAttribute( "ESLTARC", "Y" ) );
            writer.write( xmlAttribute( "FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH",
                                        ( element == null ) ? "" : encodeValue( element ) ) );
        }
        else
        {
            writer.write( xmlAttribute( "ESLTARC", "N" ) );
            writer.write( xmlAttribute( "FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH",
                                        ( element == null ) ? "" : element ) );
        }
    }

    private static void writeChecksum( BackupFile ep, Writer writer )
        throws IOException
    {
        long checkSum = ep.getCheckSum();

        // -1 is written as 0.
        if( checkSum != -1L )
            writer.write( xmlAttribute( "CHKSUM", Long.toString( checkSum ) ) );
        else
            writer.write( xmlAttribute( "CHKSUM", "0" ) );
    }

    /**
     * Overwrites the shared result in place; nested means matched through the destination path,
     * exact through the entry's own path, and any earlier holder of this object sees the change.
     */
    private MatchResult setMatchResult( boolean isMatched, boolean isMatchedDestinationPath,
                                        boolean isMatchedEffectivePath )
    {
        this.matchResult.setMatched( isMatched );
        this.matchResult.setNested( isMatchedDestinationPath );
        this.matchResult.setExact( isMatchedEffectivePath );
        return matchResult;
    }
}
