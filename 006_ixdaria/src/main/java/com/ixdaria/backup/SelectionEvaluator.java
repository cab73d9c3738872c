/*
 * Walks a queue of selected paths and decides for each whether it should be uploaded and whether
 * an earlier queued path already covers it. The queue is seeded from the first constructor
 * argument. The internal selected list comes from the second. Both are canonicalized where
 * possible. Callers loop on hasMoreEntries and nextResult. When links are followed, nextResult
 * calls addTargetPath, which appends a resolved link target to both the queue and the selected
 * list. That target is visited later in the same loop. Every decision is delegated to the
 * BackupSource's path predicates and reduced to 'T', 'F' or 'D' flags.
 */
package com.ixdaria.backup;

import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.util.FileOps;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SelectionEvaluator
{

    public BackupSource backupSource;
    /**
     * Scratch list refilled by flagForUploadedFile on each call; its contents last only until the
     * next call.
     */
    public ArrayList uploadList;
    private boolean followLinks;
    /**
     * Offset 0 means each queue index equals its list position.
     */
    private PathIndexList pathQueue;
    /**
     * Holds the canonicalized backupSourceList argument plus any link targets added by
     * addTargetPath, not the constructor's selectedSourceList argument.
     */
    private ArrayList selectedSourceList;
    public ArrayList linkSourceList;
    private final String eventLabel = "event";
    private final String selectedListLabel = "seltSrcList contents";
    private final String linkListLabel = "linkSrcList contents";
    private final String handlePathLabel = "handle path";
    private final String passDeselFilterLabel = "does pass desel filter ?";
    private final String hitAnyFilterLabel = "does hit any filter ?";
    private final String alreadyUploadedLabel = "is already uploaded?";
    private final String shallUploadLabel = "shall upload?";
    private final String isLinkLabel = "is link?";
    private final String targetPathLabel = "absolute target path (TP)";
    private final String addLinkTargetLabel = "shall add TP into LinkSrc List? {";
    private final String targetCoveredLabel = "is TP covered to upload? }";

    private static final char toFlag(boolean b)
    {
        // Maps true to 'T' and false to 'F'; the 'D' and '?' flags are produced elsewhere.
        return !b ? 'F' : 'T';
    }

    public SelectionEvaluator(ArrayList selectedSourceList, ArrayList backupSourceList, BackupSource resolvedBackupSource, boolean isFollowingLink)
    {
        uploadList = new ArrayList(500);
        followLinks = false;
        linkSourceList = new ArrayList();
        pathQueue = new PathIndexList(0);
        for(int i = 0; i < selectedSourceList.size(); i++)
        {
            String s = (String)selectedSourceList.get(i);
            try
            {
            	// A FileNotFoundException keeps the path as given, and the finally block queues it
            	// either way.
            	s = FileOps.toCanonicalPath(s);
            }
            catch(FileNotFoundException filenotfoundexception) { }
            finally
            {
                pathQueue.add(s);
            }
        }

        followLinks = isFollowingLink;
        backupSource = resolvedBackupSource;
        this.selectedSourceList = new ArrayList();
        for(int i = 0; i < backupSourceList.size(); i++)
        {
            String s = (String)backupSourceList.get(i);
            try
            {
            	s = FileOps.toCanonicalPath(s);
            }
            catch(FileNotFoundException _ex) { }
            finally
            {
                this.selectedSourceList.add(s);
            }
        }
    }

    public boolean hasMoreEntries()
    {
        return pathQueue.hasNext();
    }

    public SelectionResult nextResult()
    {
        // Precondition: hasMoreEntries returned true.
        int i = pathQueue.advance();
        String s = pathQueue.getPathByIndex(i);
        PathEntry pathentry = backupSource.getEntry(s);
        // All three flags are computed before addTargetPath runs, so a link target appended here
        // affects only later entries.
        char c8 = flagForTarget(s);
        char c = flagForExisting(s);
        char c1 = flagForTreeItem(s, i);
        // If an earlier queued path covers this one, shouldUpload is false; otherwise the target
        // and deselection flags decide.
        char c2 = combineFlags(c8, c, c1);
        addTargetPath(s, pathentry);
        // Throws ClassCastException unless the source's getEntry returns a NativeFileRef.
        FileEntry fileentry = ((NativeFileRef)pathentry).nativeFile;
        BackupFileLocal backupfilelocal = backupSource.findItem(fileentry, s);
        return new SelectionResult(backupfilelocal, c2 == 'T', c1 == 'T');
    }

    public char flagForTarget(String path)
    {
        return toFlag(backupSource.isSelectedPath(path));
    }

    public char flagForSelection(String s)
    {
        // Either of the first two matches sets i, either of the next two sets j, so any one of the
        // four BackupSource checks yields 'T'.
        int i = !backupSource.matchesPath(selectedSourceList, s, true, false) && !backupSource.matchesPath(linkSourceList, s, false, false) ? 0 : 1;
        int j = !backupSource.matchesAnyPath(selectedSourceList, s) && !backupSource.matchesAnyPath(linkSourceList, s) ? 0 : 1;
        return toFlag(i != 0 || j != 0);
    }

    public char flagForSelectionMatch(String s)
    {
        return toFlag(backupSource.matchesPath(selectedSourceList, s, true, true) || backupSource.matchesPath(linkSourceList, s, true, true));
    }

    private char flagForExisting(String path)
    {
        return toFlag(backupSource.isDeselectedPath(path));
    }

    // Checks the path against the queued paths that precede the given index
    private char flagForTreeItem(String s, int i)
    {
        // Gathers the paths whose index is below i; the loop stops at the first index of i or
        // more, relying on indexes rising with position. With indexes 0, 1, 2 and i = 2, paths 0
        // and 1 are passed; for i = 0 the list is empty.
        ArrayList arraylist = new ArrayList(pathQueue.size());
        int j = -1;
        for(int k = 0; k < pathQueue.size(); k++)
        {
            int l = pathQueue.getIndex(k);
            if(i - 1 < l)
                break;
            arraylist.add(pathQueue.getPathByIndex(l));
        }

        return toFlag(backupSource.containsPath(s, arraylist));
    }

    public char flagForPathWithLimit(String s, boolean flag)
    {
        // With flag set, the whole queue is checked, including this path and later ones; otherwise
        // only paths before the current index, as in flagForTreeItem, which needs advance to have
        // run.
        if(flag)
            return toFlag(backupSource.containsPath(s, pathQueue.getPaths()));
        ArrayList arraylist = new ArrayList(pathQueue.size());
        int i = pathQueue.currentIndex();
        int j = -1;
        for(int k = 0; k < pathQueue.size(); k++)
        {
            int l = pathQueue.getIndex(k);
            if(i - 1 < l)
                break;
            arraylist.add(pathQueue.getPathByIndex(l));
        }

        return toFlag(backupSource.containsPath(s, arraylist));
    }

    public char combineFlags(char c, char c1, char c2)
    {
        char c3;
        // A covering earlier path wins and yields 'F'. Otherwise a 'T' or 'D' first flag or a 'T'
        // second flag yields 'T'. For example ('F','T','F') gives 'T' and ('T','F','T') gives 'F'.
        if(c2 == 'T')
            c3 = 'F';
        else
        if(c == 'T' || c == 'D')
            c3 = 'T';
        else
        if(c1 == 'T')
            c3 = 'T';
        else
            c3 = 'F';
        return c3;
    }

    public void addTargetPath(String s, PathEntry pathentry)
    {
        String s1 = "\\\\";
        String s2 = "\\\\?\\";
        // Nothing is ever queued from links unless followLinks was set at construction.
        if(!followLinks)
            return;
        boolean flag = isLinkTarget(s, pathentry);
        // Paths starting with a double backslash are skipped, except those starting with the
        // "\\?\" prefix.
        if(s.startsWith("\\\\") && !s.startsWith("\\\\?\\"))
            return;
        String s3 = resolveTargetPath(flag, s, pathentry);
        char c = flagForUploadedFile(toFlag(flag), s3);
        // Only a 'T' from flagForUploadedFile continues. A non-link gets an empty target and 'D',
        // so it never reaches the queue.
        if(c != 'T')
            return;
        try
        {
        	s3 = FileOps.toCanonicalPath(s3);
        }
        catch(FileNotFoundException filenotfoundexception) 
        {
            // The finally block still runs after this return, so the target is queued and added to
            // selectedSourceList whether or not it was canonicalized.
            return;
        }
        finally
        {
            pathQueue.add(s3);
            selectedSourceList.add(s3);
        }
    }

    // A link target is taken only if it exists and no queued path already covers it
    private char flagForUploadedFile(char c, String s)
    {
        char c1 = 'D';
        if(c == 'T')
        {
            char c2 = 'D';
            File file = new File(s);
            // A link target that does not exist on disk yields 'D' and is not queued.
            if(!FileOps.exists(file))
                return c1;
            uploadList.clear();
            // Copies the current queue paths, so the containment check sees every queued path,
            // including ones not yet visited.
            uploadList.addAll(pathQueue.paths);
            StringBuffer stringbuffer = new StringBuffer(1024);
            // A target already contained by a queued path gives 'F', which keeps duplicates and
            // nested targets out of the queue.
            return toFlag(backupSource.containsPath(s, uploadList)) != 'T' ? 'T' : 'F';
        }
        if(c == 'F')
            c1 = 'D';
        else
        if(c == 'D')
            c1 = 'D';
        else
            c1 = '?';
        return c1;
    }

    private boolean isLinkTarget(String s, PathEntry pathentry)
    {
        return backupSource.isTargetCovered(s, pathentry);
    }

    private String resolveTargetPath(boolean flag, String s, PathEntry pathentry)
    {
        if(flag)
        {
            return backupSource.resolveTargetPath(s, pathentry);
        }
        // The empty string is never queued: with a false link flag, flagForUploadedFile returns
        // 'D'.
        return "";
    }
}
