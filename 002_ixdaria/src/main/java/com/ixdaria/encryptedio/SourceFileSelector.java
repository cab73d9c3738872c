/*
 * Walks the selected source paths one at a time and decides for each whether it is due for upload,
 * following links when enabled. The constructor canonicalizes and de-duplicates the selected paths
 * into an IndexedPathList and canonicalizes the link targets. Each nextFile call advances that
 * list's cursor, opens the file and computes its flag. Through processLinkTarget it may also
 * append a link's target to the same list, so hasMoreSources stays true until those targets are
 * visited too. Flags are single characters: 'T' and 'F' come from booleans, and resolveFlag adds
 * 'D' for links that are not followed.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class SourceFileSelector
{
    public  BackupFileSource backupSource;
    private boolean followLinks = false;
    private IndexedPathList selectedPaths;
    /**
     * Canonical paths of link targets; it grows when processLinkTarget finds a target whose link
     * passes checkSelected.
     */
    private ArrayList linkTargetPaths;
    /**
     * Passed to the backup source after the link targets in checkSelected and checkLinkTargetFlag.
     */
    public ArrayList uploadList = new ArrayList();
    private final String eventLabel = "event";
    private final String selectedListLabel = "seltSrcList contents";
    private final String linkListLabel = "linkSrcList contents";
    private final String handlePathLabel = "handle path";
    private final String deselFilterLabel = "does pass desel filter ?";
    private final String hitFilterLabel = "does hit any filter ?";
    private final String uploadedLabel = "is already uploaded?";
    private final String shallUploadLabel = "shall upload?";
    private final String isLinkLabel = "is link?";
    private final String targetPathLabel = "absolute target path (TP)";
    private final String addTargetLabel = "shall add TP into LinkSrc List? {";
    private final String targetCoveredLabel = "is TP covered to upload? }";

    private static final char toFlag( boolean boNotFlag)
    {
        return (boNotFlag? 'T':'F');
    }

    public SourceFileSelector(ArrayList seltSrcList, ArrayList linkSrcList, BackupFileSource source, boolean bo_followLnk)
    {
        HashSet aPathSet = new HashSet();

        // Numbering starts at 0, so the number given to pathForIndex equals the list position.
        selectedPaths = new IndexedPathList(0);
        for (int i = 0; i < seltSrcList.size(); i++)
        {
            String srcPath = (String) seltSrcList.get(i);
            try
            {
                // Update String with Canonical path
                srcPath = FileOps.getCanonicalPath(srcPath);

                // A path beginning with two backslashes is normalized before the duplicate test,
                // so the set compares the normalized form.
                if (srcPath.startsWith("\\\\"))
                {
                    srcPath = FileOps.normalizeNetworkPath(srcPath);
                }

            }
            catch (FileNotFoundException e)
            {
                // just add the path as it is
            }
            finally
            {
                if (!aPathSet.contains(srcPath))
                {
                    aPathSet.add(srcPath);
                    selectedPaths.addPath(srcPath);
                }
            }
        }
        followLinks = bo_followLnk;

        backupSource = source;
        linkTargetPaths = new ArrayList();
        for (int i = 0; i < linkSrcList.size(); i++)
        {
            String link = (String) linkSrcList.get(i);
            try
            {
                // Update String with Canonical path
                link = FileOps.getCanonicalPath(link);
            }
            catch(FileNotFoundException e)
            {
                // just add the path as it is
            }
            finally
            {
                // Unlike the selected paths, link targets are kept with duplicates.
                linkTargetPaths.add(link);
            }
        }

    }
    public  boolean hasMoreSources()
    {
        return selectedPaths.hasNext();
    }

    public  FileCheckResult nextFile() throws IOException
    {
        // Callers must check hasMoreSources first; the first call returns index 0.
        int index = selectedPaths.nextIndex();
        String path = selectedPaths.pathForIndex(index);
        FileHandle handle = backupSource.openFile(path, true);
        // The flag is computed before processLinkTarget, so a target registered by this call does
        // not change this file's result.
        char flag = combineFlags(getSelectionFlag(path), getLinkFlag(path));

        processLinkTarget(path, handle);
        // Extract Handle

        NativeFileHandle aHdl = (NativeFileHandle) handle;

        // The cast above requires openFile to return a NativeFileHandle; any other handle type
        // raises ClassCastException.
        NativeFile aFileHandle = aHdl.file;

        BackupFile aRet = backupSource.createBackupFile( aFileHandle, path);
        return new FileCheckResult(aRet, flag == 'T');
    }

    public  char getSelectionFlag(String path)
    {
        return toFlag(backupSource.isSelected(path));
    }

    /**
     * Checked in order: the filtered checks, the unfiltered checks, then an exclusion level of
     * exactly 2; the first 'T' wins.
     */
    public  char getUploadFlag(String path)
    {
        if(checkSelected(path) == 'T') return 'T';

        if(checkLinkTargetFlag(path) == 'T') return 'T';

        return toFlag(backupSource.getExclusionLevel(path) == 2);
    }

    public  boolean isLinkTarget (String path)
    {
        // The trimmed path is compared exactly, case included, with each stored target; null or
        // blank paths are never targets.
        if (path != null) path = path.trim() ;
        if (null ==  linkTargetPaths || null == path || "".equals(path))  return false;
        for( int i = 0; i < linkTargetPaths.size(); i ++)
        {
            if (path.equals(linkTargetPaths.get(i)))
                return true ;

        }
        return false ;

    }
    public  char checkSelected(String path)
    {
        // A hit among the link targets returns 'T' without querying uploadList.
        boolean boLinkTarget = backupSource.addFilesFiltered(linkTargetPaths, path, true, true);
        if(boLinkTarget) return toFlag(boLinkTarget);

        boolean boIsSelected = backupSource.addFilesFiltered(uploadList, path, true, true);
        return toFlag(boIsSelected);
    }

    public  char checkLinkTargetFlag(String path)
    {
        boolean boLinkTarget = backupSource.addFiles(linkTargetPaths, path);
        if(boLinkTarget) return toFlag(boLinkTarget);

        boolean boIsSelected = backupSource.addFiles(uploadList, path);
        return toFlag(boIsSelected);
    }

    private  char getLinkFlag(String path)
    {
        return toFlag(backupSource.isSelectedFile(path));
    }

    /**
     * Example: with indexes 0, 1, 2 and targetIndex 2, only paths 0 and 1 are passed;
     * Integer.MAX_VALUE takes every path, since targetIndex - 1 never falls below an index.
     */
    private boolean isCoveredBy(String aPath, int targetIndex)
    {
        ArrayList  aSrcList = new ArrayList(selectedPaths.size());
        int lastIndex = -1;

        // only the paths with an index below targetIndex are taken, in their original order
        for(int i=0; i < selectedPaths.size();i++)
        {
            int aIndex = selectedPaths.indexAt(i);

            if (targetIndex - 1 < aIndex) // ==> targetIndex < (aIndex + 1)
                break;
            aSrcList.add(selectedPaths.pathForIndex(aIndex));
        }
        return backupSource.addFilePaths(aPath, aSrcList);
    }

    /**
     * With bo_all false the current cursor index sets the limit, so nextFile must have run at
     * least once; before that the cursor is -1 and currentIndex fails.
     */
    public  boolean isPathCovered(String aPath, boolean bo_all)
    {
        if (bo_all) return isCoveredBy(aPath, Integer.MAX_VALUE);
        else
        {
            return isCoveredBy(aPath, selectedPaths.currentIndex());
        }
    }

    public char combineFlags(char selectionFlag, char linkFlag)
    {
        // 'T' if the selection flag is 'T' or 'D', or the link flag is 'T'
        return (selectionFlag == 'T') || (selectionFlag == 'D') || (linkFlag == 'T') ? 'T' : 'F';
    }

    public  void processLinkTarget(String itemPath, FileHandle handle)
    {
        String uncPrefix = "\\\\";
        String longPathPrefix = "\\\\?\\";
        // With followLinks off, no target is added and no prefix is renamed.
        if(!followLinks) return;

        boolean linkFlag = isLinkFile(itemPath, handle);

        // a link on a network path is not followed
        if (    linkFlag
             && itemPath.startsWith("\\\\")
             && !itemPath.startsWith("\\\\?\\") )
        {
           return;
        }

        // For a non-link the target is "", and resolveFlag turns its 'F' into 'D', so only links
        // can reach the block below.
        String canonicalPath = resolveTarget(linkFlag, itemPath, handle);

        // A link whose target exists and is not already covered by linkTargetPaths gives 'T' and
        // is followed; a covered target gives 'F' and a missing one gives 'D'.
        if (resolveFlag(SourceFileSelector.toFlag(linkFlag), canonicalPath) == 'T')
        {
            try
            {
                canonicalPath = FileOps.getCanonicalPath(canonicalPath);
            }
            catch(FileNotFoundException e)
            {
                // the target disappeared; the finally block still registers the path
                return;
            }
            finally
            {
                // Adding the target to the selected list makes a later nextFile call visit it;
                // addPath drops it if it is already present.
                if( canonicalPath.startsWith("\\\\") && !canonicalPath.startsWith("\\\\?\\") )
                {
                    String aPath = FileOps.normalizeNetworkPath(canonicalPath);
                    selectedPaths.addPath(aPath);
                }
                else selectedPaths.addPath(canonicalPath);

                // The stored link target is the canonical path without network normalization, and
                // it is stored only when the link itself passes checkSelected.
                if (checkSelected(itemPath) == 'T')
                    linkTargetPaths.add(canonicalPath);

                // map the link path to its target path
                backupSource.renamePrefix(itemPath, canonicalPath);
            }
        }
    }

    private char resolveFlag(char tgtFlag, String canonicalPath)
    {
        // Only 'T' can stay 'T'; 'F' and 'D' end as 'D', and any other character becomes '?'.
        if(tgtFlag == 'T')
        {
            // verify whether the target exists
            if (FileOps.exists(new File(canonicalPath)))
            {
                boolean boHitTP = backupSource.addFilePaths(canonicalPath, linkTargetPaths);

                tgtFlag = (boHitTP ? 'F' : 'T' );
            }
            else
            {
                tgtFlag = 'D';
            }
        }
        else if(tgtFlag == 'F')
            tgtFlag = 'D';
        else if(tgtFlag == 'D')
            tgtFlag = 'D';
        else
            tgtFlag = '?';

        return  tgtFlag;
    }

    private boolean isLinkFile(String itemPath, FileHandle handle)
    {
        return backupSource.isLink(itemPath, handle);
    }

    private String resolveTarget(boolean linkFlag, String itemPath, FileHandle handle)
    {
        // Stays "" for non-links, so the caller always gets a non-null string.
        String canonicalPath = "";
        if (linkFlag)
            canonicalPath = backupSource.resolveCanonicalPath(itemPath, handle);
        return canonicalPath;
    }
}
