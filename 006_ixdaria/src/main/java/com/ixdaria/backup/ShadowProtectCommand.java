/*
 * Plans one volume image backup. It reads this volume's image files from the backup directory,
 * works out the chain they form, deletes the files the new run replaces, and builds an sbrun.exe
 * argument array. Callers use prepareCommand (analyze) first and then finishCommand
 * (buildCommand). analyze fills fileMode, targetFile, selectedFiles, diffNumber and nextLevel, and
 * buildCommand reads them. File names carry their place in the chain: "_Vol-b001" for the full
 * image, "-d00N" for a differential and "-iNNN" for incrementals; getFileLevel turns these into
 * the order that FileLevelComparator sorts by.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShadowProtectCommand

{
    private ObcRes         res                      = AppContext.getObcRes();
    BackupSet              backupSet;
    String                 backupType;
    String                 volumeName;
    String                 volumeLetter;
    File                   backupDir;
    File                   baseFile;
    BackupSetEvent         event;
    String                 fullVolumePrefix;
    String                 incrementalPrefix;
    String                 backupTypeName           = "";
    boolean                volumeConsistent         = false;
    boolean                hasFullFile              = false;
    boolean                hasIncrementalFile       = false;
    /**
     * Holds the digit N from the first "-d00N" file found, or -1 when there is none;
     * isIncrementalFile, and so every level, depends on it.
     */
    int                    diffNumber               = -1;
    boolean                hasMaxIncrement          = false;
    boolean                hasDiffFile              = false;
    boolean                hasFirstIncrement        = false;
    /**
     * The select* methods replace this list with the paths that analyze then deletes from disk and
     * from allFiles.
     */
    List                   filesToRemove            = new LinkedList();
    Map                    fileLevels               = new LinkedHashMap();
    /**
     * maxLevel is the highest incremental level kept and nextLevel is the incremental number the
     * new file will use; both are set only for LOG.
     */
    int                    maxLevel                 = -1;
    int                    nextLevel                = -1;
    public String[]        selectedFiles;
    /**
     * -1 means no mode was given; 3 makes checkFileMode force a full image.
     */
    public int             backupMode               = -1;
    /**
     * -1 means backupType decides; 1 forces a full image and 3 forces a differential, both written
     * to targetFile.
     */
    public int             fileMode                 = -1;
    public String          targetFile;
    public String          statusMessage;
    public boolean         incrementalBroken;
    /**
     * Absolute paths of this volume's image files, kept sorted by level; analyze drops deleted
     * entries and copies what is left into selectedFiles.
     */
    List                   allFiles;
    public String          outputFile;
    public String[]        commandLine;
    ShadowCopy             shadowCopy;

    public ShadowProtectCommand(BackupSet backupSet, String backupType, String volumeName, File backupDir, File baseFile, BackupSetEvent event,
            ShadowCopy shadowCopy, int backupMode, String statusMessage)
    {
        // Runs before the listing because the listing needs volumeLetter. The sort done there runs
        // while diffNumber is still -1, so findIncrementalIndex sorts again later.
        initialize(backupSet, backupType, volumeName, backupDir, baseFile, event, shadowCopy, backupMode, statusMessage);
        allFiles = findVolumeFiles(backupDir, volumeLetter);
    }

    private void initialize(BackupSet backupSet, String backupType, String volumeName, File backupDir, File baseFile, BackupSetEvent event,
            ShadowCopy shadowCopy, int backupMode, String statusMessage)
    {
        this.backupSet = backupSet;
        this.backupType = backupType;
        this.volumeName = volumeName;
        // Drops one trailing colon, so "C:" gives "C"; the prefixes below and the directory scan
        // both use this letter.
        volumeLetter = volumeName.endsWith(":") ? volumeName.substring(0, volumeName.length() - 1) : volumeName;
        this.backupDir = backupDir;
        this.baseFile = baseFile;
        this.event = event;
        incrementalBroken = false;
        fileMode = -1;
        this.statusMessage = null;
        targetFile = "";
        this.backupMode = backupMode;
        // A caller-supplied status message is kept only when a backup mode was given.
        if (backupMode != -1)
        {
            this.statusMessage = statusMessage;
        }
        outputFile = null;
        commandLine = null;
        // For volume "C:" these are "C_Vol-b001" and "C_Vol-b001-d00".
        fullVolumePrefix = volumeLetter + "_Vol-b001";
        incrementalPrefix = volumeLetter + "_Vol-b001-d00";
        this.shadowCopy = shadowCopy;
    }

    /**
     * Inserts suffix right after the last occurrence of volumeLetter anywhere in path, not only in the
     * file name. For example "D:\bk\C.spf" with "_Vol-b001" becomes "D:\bk\C_Vol-b001.spf". If the
     * letter is absent, path is returned unchanged.
     */
    private String replaceVolumeName(String suffix, String path)
    {
        int i = path.lastIndexOf(volumeLetter);
        if (i > -1)
        {
            path = path.substring(0, i) + volumeLetter + suffix + path.substring(i + volumeLetter.length());
        }
        return path;
    }

    /**
     * Order matters here. findIncrementalIndex sets diffNumber and re-sorts before anything reads
     * levels, setHasDiff needs diffNumber, and checkFirstIncremental needs hasDiffFile.
     * checkMissingDiffFile runs after checkFileMode, so its mode 3 overrides a mode 1 chosen
     * there. Every branch deletes the chosen files from disk before the remaining files become
     * selectedFiles.
     */
    public void analyze()
    {
        setBackupTypeName();
        checkVolumeConsistency();
        findIncrementalIndex();
        hook();
        detectFullFile();
        detectMaxIncremental();
        setHasDiff();
        checkFirstIncremental();
        checkFileMode();
        checkMissingDiffFile();
        mapFileLevels();
        // A forced mode wins over backupType: mode 1 deletes every existing file and mode 3
        // deletes every differential and incremental file.
        if (fileMode == 1)
        {
            selectAllFiles();
            deleteFiles(filesToRemove);
            logMessage(res.getMessage("BS_SHADOW_PROTECT_ENFORCE_GENFULL"));
        }
        else if (fileMode == 3)
        {
            selectDiffFiles();
            deleteFiles(filesToRemove);
            logMessage(res.getMessage("BS_SHADOW_PROTECT_ENFORCE_DIFF"));
        }
        else if ("DATABASE".equals(backupType))
        {
            selectAllFiles();
            deleteFiles(filesToRemove);
        }
        else if ("DIFFERENTIAL".equals(backupType))
        {
            selectDiffFiles();
            deleteFiles(filesToRemove);
        }
        else if ("LOG".equals(backupType))
        {
            // LOG keeps the unbroken run of incrementals, deletes the rest, and then takes the
            // next incremental number from what remains.
            selectLogFiles();
            deleteFiles(filesToRemove);
            computeMaxLevel();
            computeNextLevel();
        }
        // Holds the files left after deletion; the sbset layouts in buildCommand pass them as
        // arguments.
        selectedFiles = new String[allFiles.size()];
        for (int i = 0; i < selectedFiles.length; i++)
        {
            selectedFiles[i] = (String) allFiles.get(i);
        }
    }

    private void setBackupTypeName()
    {
        if ("DATABASE".equals(backupType))
        {
            backupTypeName = "FULL";
        }
        if ("DIFFERENTIAL".equals(backupType))
        {
            backupTypeName = "DIFF";
        }
        if ("LOG".equals(backupType))
        {
            backupTypeName = "INCR";
        }
    }

    /**
     * Compares the character right after "_Vol-b001-d00" across files; a mix such as "-d001" and
     * "-d002" marks the volume inconsistent, and checkFileMode then forces a full image. A list
     * with no such files stays consistent.
     */
    private void checkVolumeConsistency()
    {
        String lastSeen = null;
        volumeConsistent = true;
        for (int i = 0; i < allFiles.size(); i++)
        {
            String path = (String) allFiles.get(i);
            int k = path.indexOf("_Vol-b001-d00");
            if (k > -1)
            {
                String digit = path.substring(k + "_Vol-b001-d00".length(), k + "_Vol-b001-d00".length() + 1);
                if (lastSeen == null)
                {
                    lastSeen = digit;
                    continue;
                }
                if (!digit.equals(lastSeen))
                {
                    volumeConsistent = false;
                    return;
                }
            }
        }
    }

    // Extension point, does nothing here
    void hook()
    {
    }

    /**
     * Matches a name such as "C_Vol-b001.spf"; differential and incremental names don't match,
     * because they carry "-d00" before the extension.
     */
    private void detectFullFile()
    {
        int f = indexOfContaining(allFiles, fullVolumePrefix + ".spf");
        hasFullFile = (f > -1);
    }

    /**
     * Finds the first file of the differential chain and takes its digit as diffNumber; with no
     * such file, both flags reset.
     */
    private void findIncrementalIndex()
    {
        int n = indexOfContaining(allFiles, incrementalPrefix);
        if (n == -1)
        {
            hasIncrementalFile = false;
            diffNumber = -1;
        }
        else
        {
            hasIncrementalFile = true;
            String f = (String) allFiles.get(n);
            int idx = f.indexOf(incrementalPrefix);
            // With prefix "C_Vol-b001-d00" this reads the three characters that start two before
            // the prefix's end; for example it reads "001" from "C_Vol-b001-d001-i002.spi", which
            // gives 1.
            diffNumber = Integer.parseInt(f.substring(idx + incrementalPrefix.length() - 2, idx + incrementalPrefix.length() + 1));
        }
        // Sorts again now that diffNumber is known, because until now every incremental ranked as
        // level 2.
        Collections.sort(allFiles, new FileLevelComparator(this));
    }

    private void detectMaxIncremental()
    {
        // An "-i999" file means the incremental numbering is used up, so checkFileMode forces a
        // full image.
        int p = indexOfContaining(allFiles, "-i999");
        hasMaxIncrement = (p > -1);
    }

    /**
     * Checks in priority order and stops at the first hit: backupMode 3, inconsistent differential
     * digits, an "-i999" file, then a missing full image for LOG or DIFFERENTIAL. Each hit sets
     * fileMode 1 and targetFile to the full-image name. If nothing hits, fileMode stays -1.
     */
    private void checkFileMode()
    {
        fileMode = -1;
        if (backupMode != -1 && backupMode == 3)
        {
            targetFile = replaceVolumeName("_Vol-b001", baseFile.getAbsolutePath());
            fileMode = 1;
            return;
        }
        if (!volumeConsistent)
        {
            targetFile = replaceVolumeName("_Vol-b001", baseFile.getAbsolutePath());
            statusMessage = "d00? is not consistence among the files";
            statusMessage = "d00? is not consistence among the files";
            fileMode = 1;
            return;
        }
        if (hasMaxIncrement)
        {
            targetFile = replaceVolumeName("_Vol-b001", baseFile.getAbsolutePath());
            statusMessage = "The incremental file has reached max (which is 999)";
            statusMessage = "The incremental file has reached max (which is 999)";
            fileMode = 1;
            logMessage(res.getMessage("BS_SHADOW_PROTECT_INCFILE_REACH_MAX", targetFile));
            return;
        }
        if ((!hasFullFile) && (("LOG".equals(backupType)) || ("DIFFERENTIAL".equals(backupType))))
        {
            targetFile = replaceVolumeName("_Vol-b001", baseFile.getAbsolutePath());
            statusMessage = statusMessage = "The full backup file of " + volumeName + " does not exist at " + backupDir.getAbsolutePath();
            fileMode = 1;
            logMessage(res.getMessage("BS_SHADOW_PROTECT_MISSING_FULLFILE", targetFile));
            return;
        }
    }

    private void checkMissingDiffFile()
    {
        // A LOG run on a "-d001" chain whose "-d001-i000" file is missing forces mode 3 to rebuild
        // that file; for example, base "D:\bk\C.spf" gives "D:\bk\C_Vol-b001-d001-i000.spi".
        if ("LOG".equals(backupType) && hasDiffFile && (!hasFirstIncrement))
        {
            targetFile = replaceVolumeName("_Vol-b001-d001-i000", baseFile.getAbsolutePath());
            targetFile = targetFile.replaceFirst(".spf", ".spi");
            statusMessage = "the d001-i000 file is missed";
            statusMessage = "the d001-i000 file is missed";
            fileMode = 3;
            logMessage(res.getMessage("BS_SHADOW_PROTECT_MISSING_DIFFFILE", targetFile));
            return;
        }
    }

    private void setHasDiff()
    {
        if (hasIncrementalFile)
        {
            // Only a "-d001" chain counts as having a differential; any other digit leaves this
            // false.
            hasDiffFile = diffNumber == 1;
        }
        else
        {
            hasDiffFile = false;
        }
    }

    /**
     * Passes when there is no differential, since there is nothing to look for; with a
     * differential, it passes only if a "-d001-i000" file exists.
     */
    private void checkFirstIncremental()
    {
        hasFirstIncrement = false;
        if (hasDiffFile)
        {
            for (int i = 0; i < allFiles.size(); i++)
            {
                if (((String) allFiles.get(i)).indexOf("_Vol-b001-d001-i000") > -1)
                {
                    hasFirstIncrement = true;
                    return;
                }
            }
        }
        else
        {
            hasFirstIncrement = true;
        }
    }

    private void selectAllFiles()
    {
        // Copies allFiles so that deleteFiles can remove entries from allFiles while it walks this
        // list.
        filesToRemove = new LinkedList(allFiles);
    }

    /**
     * Picks every differential and incremental file and leaves only the full image.
     */
    private void selectDiffFiles()
    {
        filesToRemove = new LinkedList();
        for (int i = 0; i < allFiles.size(); i++)
        {
            String path = (String) allFiles.get(i);
            if (path.indexOf("_Vol-b001-d00") > -1)
            {
                filesToRemove.add(path);
            }
        }
    }

    /**
     * Walks the sorted list expecting incremental levels 3, 4, 5 and so on, which are -i001, -i002
     * and onward. At the first gap, such as -i001, -i002, -i004, it marks the file at level 6 and
     * every file after it for removal and sets incrementalBroken.
     */
    private void selectLogFiles()
    {
        filesToRemove = new LinkedList();
        int expectedLevel = 3;
        for (int i = 0; i < allFiles.size(); i++)
        {
            String path = (String) allFiles.get(i);
            if (isIncrementalFile(path))
            {
                if (getFileLevel(path) != expectedLevel)
                {
                    for (int j = i; j < allFiles.size(); j++)
                    {
                        filesToRemove.add(allFiles.get(j));
                    }
                    incrementalBroken = true;
                    return;
                }
                expectedLevel++;
            }
        }
        incrementalBroken = false;
    }

    private void mapFileLevels()
    {
        for (int i = 0; i < allFiles.size(); i++)
        {
            String path = (String) allFiles.get(i);
            fileLevels.put(path, new Integer(getFileLevel(path)));
        }
    }

    /**
     * True for names on the current "-d00<diffNumber>" chain whose number after the last "-i" is
     * not "000". The "-i000" file is the differential itself, so it gets level 2, and while
     * diffNumber is -1 no name matches.
     */
    private boolean isIncrementalFile(String path)
    {
        if (path.indexOf("_Vol-b001-d00" + diffNumber + "-i") > -1)
        {
            int k = path.lastIndexOf("-i");
            String in = path.substring(k + 2, k + 5);
            if (in.equals("000"))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    // 1 = full image, 2 = differential image, n + 2 = incremental image "-i<n>"
    private int getFileLevel(String path)
    {
        if (isIncrementalFile(path))
        {
            int k = path.lastIndexOf("-i");
            String in = path.substring(k + 2, k + 5);
            // Strips leading zeros before parsing; "000" never reaches this point, so the string
            // never becomes empty.
            while (in.startsWith("0"))
            {
                in = in.substring(1);
            }
            // For example "-i003" gives 3 + 2 = 5.
            return Integer.parseInt(in) + 2;
        }
        if (path.indexOf("_Vol-b001-d00") > -1)
        {
            return 2;
        }
        if (path.indexOf("_Vol-b001") > -1)
        {
            return 1;
        }
        return -1;
    }

    private void computeMaxLevel()
    {
        // Starts at -100 so that a list with no incrementals leaves maxLevel negative.
        int m = -100;
        for (int i = 0; i < allFiles.size(); i++)
        {
            String path = (String) allFiles.get(i);
            if (isIncrementalFile(path))
            {
                int l = getFileLevel(path);
                if (l > m)
                {
                    m = l;
                }
            }
        }
        maxLevel = m;
    }

    private void computeNextLevel()
    {
        if (maxLevel < 0)
        {
            // No incrementals were kept, so numbering starts at -i001.
            nextLevel = 1;
        }
        else
        {
            // Level n + 2 maps back to incremental n, so the next number is n + 1; for example,
            // max level 4 (-i002) gives 3.
            nextLevel = maxLevel + 1 - 2;
        }
    }

    /**
     * Turns the state that analyze left into outputFile and commandLine, so analyze must run
     * first; before that, selectedFiles is null and the sbset layouts fail on its length. Every
     * layout starts with the sbrun.exe path under backupSet.getEncodingName() and ends with the
     * output file and a closing parenthesis.
     */
    public void buildCommand()
    {
        String volumeFile = null;
        if (shadowCopy != null)
        {
            // Passes the volume in directory form with a trailing separator, then strips the
            // trailing separator from the returned shadow path.
            volumeFile = shadowCopy.VolumeToShadowPath(normalizeDirectory(volumeName));
            if (volumeFile.endsWith(File.separator))
            {
                volumeFile = volumeFile.substring(0, volumeFile.length() - 1);
            }
        }
        else
        {
            // Builds a device path, so both "C:" and "C" become "\\.\C:".
            volumeFile = "\\\\.\\" + volumeName;
            if (volumeFile.endsWith(File.separator))
            {
                volumeFile = volumeFile.substring(0, volumeFile.length() - 1);
            }
            if (!volumeFile.endsWith(":"))
            {
                volumeFile = volumeFile + ":";
            }
        }
        // The forced full layout has 14 tokens, plus one after volumeFile for the original volume
        // name when a shadow copy is used.
        if (fileMode == 1)
        {
            outputFile = targetFile;
            if (shadowCopy != null)
            {
                commandLine = new String[15];
                int i = 0;
                commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
                commandLine[(i++)] = "-mdn";
                commandLine[(i++)] = "(";
                commandLine[(i++)] = "sbvol";
                commandLine[(i++)] = "-fs";
                commandLine[(i++)] = volumeFile;
                commandLine[(i++)] = shadowCopy.getOriginalName(normalizeDirectory(volumeName));
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbcrypt";
                commandLine[(i++)] = "-50";
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbfile";
                commandLine[(i++)] = "-wd";
                commandLine[(i++)] = outputFile;
                commandLine[(i++)] = ")";
            }
            else
            {
                commandLine = new String[14];
                int i = 0;
                commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
                commandLine[(i++)] = "-mdn";
                commandLine[(i++)] = "(";
                commandLine[(i++)] = "sbvol";
                commandLine[(i++)] = "-fs";
                commandLine[(i++)] = volumeFile;
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbcrypt";
                commandLine[(i++)] = "-50";
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbfile";
                commandLine[(i++)] = "-wd";
                commandLine[(i++)] = outputFile;
                commandLine[(i++)] = ")";
            }
        }
        else if (fileMode == 3)
        {
            outputFile = targetFile;
            // 17 fixed slots with the original-name slot, 16 without it, plus one per selected file.
            commandLine = new String[(shadowCopy != null ? 17 : 16) + selectedFiles.length];
            int i = 0;
            commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
            commandLine[(i++)] = "-mdn";
            commandLine[(i++)] = "(";
            commandLine[(i++)] = "sbvol";
            commandLine[(i++)] = "-fs";
            commandLine[(i++)] = volumeFile;
            if (shadowCopy != null)
            {
                commandLine[(i++)] = shadowCopy.getOriginalName(normalizeDirectory(volumeName));
            }
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbset";
            for (int j = 0; j < selectedFiles.length; j++)
            {
                commandLine[(i++)] = selectedFiles[j];
            }
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbcrypt";
            commandLine[(i++)] = "-50";
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbfile";
            commandLine[(i++)] = "-wd";
            commandLine[(i++)] = outputFile;
            commandLine[(i++)] = ")";
        }
        else if ("DATABASE".equals(backupType))
        {
            // A plain full backup writes to the full-image name derived from baseFile and uses the
            // same token layout as the forced full case.
            outputFile = replaceVolumeName("_Vol-b001", baseFile.getAbsolutePath());
            if (shadowCopy != null)
            {
                commandLine = new String[15];
                int i = 0;
                commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
                commandLine[(i++)] = "-mdn";
                commandLine[(i++)] = "(";
                commandLine[(i++)] = "sbvol";
                commandLine[(i++)] = "-fs";
                commandLine[(i++)] = volumeFile;
                commandLine[(i++)] = shadowCopy.getOriginalName(normalizeDirectory(volumeName));
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbcrypt";
                commandLine[(i++)] = "-50";
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbfile";
                commandLine[(i++)] = "-wd";
                commandLine[(i++)] = outputFile;
                commandLine[(i++)] = ")";
            }
            else
            {
                commandLine = new String[14];
                int i = 0;
                commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
                commandLine[(i++)] = "-mdn";
                commandLine[(i++)] = "(";
                commandLine[(i++)] = "sbvol";
                commandLine[(i++)] = "-fs";
                commandLine[(i++)] = volumeFile;
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbcrypt";
                commandLine[(i++)] = "-50";
                commandLine[(i++)] = ":";
                commandLine[(i++)] = "sbfile";
                commandLine[(i++)] = "-wd";
                commandLine[(i++)] = outputFile;
                commandLine[(i++)] = ")";
            }
        }
        else if ("DIFFERENTIAL".equals(backupType))
        {
            // Writes to the "-d001-i000" name, then replaces the first match of ".spf" with
            // ".spi"; the argument layout matches the forced differential case.
            outputFile = replaceVolumeName("_Vol-b001-d001-i000", baseFile.getAbsolutePath());
            outputFile = outputFile.replaceFirst(".spf", ".spi");
            commandLine = new String[(shadowCopy != null ? 17 : 16) + selectedFiles.length];
            int i = 0;
            commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
            commandLine[(i++)] = "-mdn";
            commandLine[(i++)] = "(";
            commandLine[(i++)] = "sbvol";
            commandLine[(i++)] = "-fs";
            commandLine[(i++)] = volumeFile;
            if (shadowCopy != null)
            {
                commandLine[(i++)] = shadowCopy.getOriginalName(normalizeDirectory(volumeName));
            }
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbset";
            for (int j = 0; j < selectedFiles.length; j++)
            {
                commandLine[(i++)] = selectedFiles[j];
            }
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbcrypt";
            commandLine[(i++)] = "-50";
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbfile";
            commandLine[(i++)] = "-wd";
            commandLine[(i++)] = outputFile;
            commandLine[(i++)] = ")";
        }
        else if ("LOG".equals(backupType))
        {
            // Pads the incremental number to three digits, so 3 becomes "003".
            String v = nextLevel + "";
            while (v.length() < 3)
            {
                v = "0" + v;
            }
            // Continues the existing chain; for example, diffNumber 1 and number 3 give
            // "C_Vol-b001-d001-i003". With no differential file the name uses "-d000".
            if (hasIncrementalFile)
            {
                outputFile = replaceVolumeName("_Vol-b001-d00" + diffNumber + "-i" + v, baseFile.getAbsolutePath());
            }
            else
            {
                outputFile = replaceVolumeName("_Vol-b001-d000-i" + v, baseFile.getAbsolutePath());
            }
            outputFile = outputFile.replaceFirst(".spf", ".spi");
            // Logged only when selectLogFiles cut the chain.
            if (incrementalBroken)
            {
                logMessage(res.getMessage("BS_SHADOW_PROTECT_INCREMENTAL_BROKEN_RESTART_AT", outputFile));
            }
            commandLine = new String[(shadowCopy != null ? 17 : 16) + selectedFiles.length];
            int i = 0;
            commandLine[(i++)] = (backupSet.getEncodingName() + File.separator + "sbrun.exe");
            commandLine[(i++)] = "-mdn";
            commandLine[(i++)] = "(";
            commandLine[(i++)] = "sbvol";
            commandLine[(i++)] = "-fs";
            commandLine[(i++)] = volumeFile;
            if (shadowCopy != null)
            {
                commandLine[(i++)] = shadowCopy.getOriginalName(normalizeDirectory(volumeName));
            }
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbset";
            for (int j = 0; j < selectedFiles.length; j++)
            {
                commandLine[(i++)] = selectedFiles[j];
            }
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbcrypt";
            commandLine[(i++)] = "-50";
            commandLine[(i++)] = ":";
            commandLine[(i++)] = "sbfile";
            commandLine[(i++)] = "-wd";
            commandLine[(i++)] = outputFile;
            commandLine[(i++)] = ")";
        }
    }

    /**
     * Turns every underscore into a backslash and adds a trailing separator if one is missing, so
     * "C:" becomes "C:\" on Windows.
     */
    private String normalizeDirectory(String s)
    {
        s = s.replace('_', '\\');
        if (!s.endsWith(File.separator))
        {
            return s + File.separator;
        }
        return s;
    }

    /**
     * Lists backupDir2 without recursing and keeps the absolute paths of files that
     * ShadowProtectVolume accepts as backup files of volumeLetter2.
     */
    private List findVolumeFiles(File backupDir2, String volumeLetter2)
    {
        List result = new LinkedList();
        File[] f = backupDir2.listFiles();
        for (int i = 0; i < f.length; i++)
        {
            File file = f[i];
            if ((ShadowProtectVolume.isBackupFile(file)) && (volumeLetter2.equals(ShadowProtectVolume.getVolumeLetter(file))))
            {
                result.add(file.getAbsolutePath());
            }
        }
        Collections.sort(result, new FileLevelComparator(this));
        return result;
    }

    /**
     * Returns the index of the first path that contains key anywhere, or -1 if none does.
     */
    private int indexOfContaining(List list, String key)
    {
        for (int i = 0; i < list.size(); i++)
        {
            String path = (String) list.get(i);
            int f = path.lastIndexOf(key);
            if (f > -1)
            {
                return i;
            }
        }
        return -1;
    }

    public void deleteFile(String filePath)
    {
        // The boolean result of File.delete is ignored.
        new File(filePath).delete();
    }

    /**
     * Removes each path from allFiles first, so a file that File.delete leaves on disk is still
     * gone from the plan.
     */
    public void deleteFiles(List files)
    {
        for (int i = 0; i < files.size(); i++)
        {
            String path = (String) files.get(i);
            allFiles.remove(path);
            deleteFile(path);
        }
    }

    /**
     * Sends the same text to four channels: info, a backup log event with code -1 and an empty
     * detail, server info and local info.
     */
    public void logMessage(String message)
    {
        event.fireLogInfoEvent(message);
        BackupLogEvent e = new BackupLogEvent();
        e.message = message;
        e.detail = "";
        e.code = -1;
        event.fireLogBackupEvent(e);
        event.fireLogServerInfoEvent(message);
        event.fireLogLocalInfoEvent(message);
    }

    /**
     * Lets FileLevelComparator use the private getFileLevel.
     */
    static int levelOf(ShadowProtectCommand command, String path)
    {
        return command.getFileLevel(path);
    }

    /**
     * The command line that finishCommand built; the same array as commandLine.
     */
    public String[]        command;

    /**
     * For callers holding a com.ixdaria.backup.BackupSet, which carries no ShadowProtect settings:
     * the command is planned on a default set and follows backupType, with no forced mode.
     */
    public ShadowProtectCommand(com.ixdaria.backup.BackupSet backupSet, String backupType, String volumeName, File backupDir, File baseFile,
            BackupSetEvent event, ShadowCopy shadowCopy)
    {
        this(new BackupSet((AppContext) null), backupType, volumeName, backupDir, baseFile, event, shadowCopy, -1, null);
    }

    public void prepareCommand()
    {
        // First step of the two; the analysis may delete files from disk.
        analyze();
    }

    /**
     * Second step; it must follow prepareCommand.
     */
    public void finishCommand()
    {
        buildCommand();
        command = commandLine;
    }
}
