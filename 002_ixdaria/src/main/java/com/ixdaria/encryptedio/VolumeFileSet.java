/*
 * For one drive, scans a directory of volume image files and decides which files to delete and
 * which to keep. It then builds the sbrun.exe argument list that writes the next image. The
 * constructor lists and sorts the drive's files. prepareRestore then runs a fixed chain of checks
 * that set flags and runType, deletes the chosen files from disk and from fileNames, and copies
 * the survivors into fileArray. buildCommand must come after it, since it reads fileArray,
 * runType, diffVolIndex and nextIncrement to pick the output path and arguments. Results are left
 * in the public fields outputPath, command and incrementalBroken.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.FileUtilHelper;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VolumeFileSet
{

    private ObcRes messages = BackupContext.getObcRes();
    BackupSet backupSet;
    String backupType;
    String volumeName;
    String driveName;
    File sourceDir;
    File outputDir;
    BackupSetEvent backupEvent;
    /**
     * For drive "C", volumeStem is "C_Vol-b001"; diffStem appends "-d00", so the diff index digit
     * follows it in file names.
     */
    String volumeStem;
    String diffStem;
    public String[] fileArray;
    /**
     * 3 forces a full image in determineRunType; -1 means no mode was given.
     */
    public int backupMode = -1;
    /**
     * -1 follows backupType; 1 forces a full image and 3 a differential, overriding backupType in
     * prepareRestore and buildCommand.
     */
    public int runType = -1;
    /**
     * Set when useIncrementalFiles finds a gap in the increment numbering; buildCommand then logs
     * where the chain restarts.
     */
    public boolean incrementalBroken;
    /**
     * Absolute paths of this drive's image files. They stay sorted by file number and shrink as
     * deleteFiles removes entries.
     */
    List fileNames;
    public String outputPath;
    public String[] command;
    ShadowCopy shadowCopy;
    protected FileUtilHelper pathHelper = new FileUtilHelper();

    String typeCode = "";
    boolean consistentDigits = false;
    boolean hasSpfFile = false;
    boolean hasDiffVolume = false;
    /**
     * Diff index parsed from the first diff file, or -1 without one. Its value changes the marker
     * isIncrementFile looks for.
     */
    int diffVolIndex = -1;
    boolean hasMaxIncrement = false;
    boolean hasFirstDiff = false;
    boolean hasBaseVolume = false;
    /**
     * Files chosen for deletion by the use* methods; replaced, not appended to, on each choice.
     */
    List filesToUse = new LinkedList();
    /**
     * Maps each file name to its number from parseFileNumber, in the order of fileNames.
     */
    Map fileNumbers = new LinkedHashMap();
    /**
     * maxIncrement is a file number (increment plus 2), or -100 when no increment survives.
     * nextIncrement is the plain increment used in the next output name.
     */
    int maxIncrement = -1;
    int nextIncrement = -1;

    public VolumeFileSet(BackupSet backupSet, String backupType, String volumeName, File sourceDir, File outputDir, BackupSetEvent backupEvent,
        ShadowCopy shadowCopy, int backupMode)
    {
        initialize(backupSet, backupType, volumeName, sourceDir, outputDir, backupEvent, shadowCopy, backupMode);

        // Listing needs driveName from initialize. diffVolIndex is still -1 here, so increments
        // sort as 2 beside the diffs until detectDiffVolume sorts again.
        fileNames = listVolumeFiles(sourceDir, driveName);
    }

    private void initialize(BackupSet backupSet, String backupType, String volumeName, File sourceDir, File outputDir, BackupSetEvent backupEvent,
        ShadowCopy shadowCopy, int backupMode)
    {
        this.backupSet = backupSet;
        this.backupType = backupType;
        this.volumeName = volumeName;
        // Strips one trailing colon: "C:" becomes "C", and "C" is kept as is.
        this.driveName = volumeName.endsWith(":") ? volumeName.substring(0, volumeName.length() - 1) : volumeName;
        this.sourceDir = sourceDir;
        this.outputDir = outputDir;
        this.backupEvent = backupEvent;
        this.runType = -1;
        this.incrementalBroken = false;
        this.backupMode = backupMode;
        this.outputPath = null;
        this.command = null;
        this.volumeStem = driveName + "_Vol-b001";
        this.diffStem = driveName + "_Vol-b001-d00";
        this.shadowCopy = shadowCopy;
    }

    /**
     * Inserts name directly after the last occurrence of driveName and keeps any suffix that
     * pathHelper reports. For example, drive "C", name "_Vol-b001" and path ".../C" give
     * ".../C_Vol-b001". Without a match, cleanPath comes back with no insertion.
     */
    private String replaceVolumeName(String name, String path)
    {
        String cleanPath = path;
        String suffix = "";
        if (this.pathHelper.hasSuffix(path))
        {
            cleanPath = this.pathHelper.parse(path).getBasePath();
            suffix = path.substring(cleanPath.length());
        }

        int posn = cleanPath.lastIndexOf(this.driveName);
        if (posn > -1) {
            cleanPath = new StringBuffer().append(cleanPath.substring(0, posn)).append(this.driveName).append(name).append(cleanPath.substring(posn + this.driveName.length())).append(suffix).toString();
        }
        return cleanPath;
    }

    /**
     * Order matters. detectDiffVolume must set diffVolIndex before any step that calls
     * isIncrementFile. checkFirstDiff and checkBaseVolume feed checkMissingDiff, which runs after
     * determineRunType, so a 3 there replaces whatever determineRunType chose.
     */
    public void prepareRestore()
    {
        setTypeCode();
        checkDigitConsistency();
        detectDiffVolume();
        detectSpfFile();
        detectMaxIncrement();
        checkFirstDiff();
        checkBaseVolume();
        determineRunType();
        checkMissingDiff();

        // Built after detectDiffVolume, so increment files get numbers 3 and up.
        buildFileNumbers();
        if (this.runType == 1)
        {
            // Every listed file is deleted, so fileArray ends up empty for a full run.
            useAllFiles();
            deleteFiles(this.filesToUse);
            logEvent(this.messages.getMessage("BS_SHADOW_PROTECT_ENFORCE_GENFULL"));
        }
        else if (this.runType == 3)
        {
            // Deletes all diff files and their increments, since useDiffFiles matches both.
            useDiffFiles();
            deleteFiles(this.filesToUse);
            logEvent(this.messages.getMessage("BS_SHADOW_PROTECT_ENFORCE_DIFF"));
        }
        else if ("DATABASE".equals(this.backupType))
        {
            useAllFiles();
            deleteFiles(this.filesToUse);
        }
        else if ("DIFFERENTIAL".equals(this.backupType))
        {
            useDiffFiles();
            deleteFiles(this.filesToUse);
        }
        else if ("LOG".equals(this.backupType))
        {
            // Deletes increments from the first gap on, then derives the next number from the
            // survivors. For example, i001, i002 and i004 number 3, 4 and 6. i004 fails the
            // expected 5 and is deleted, the maximum becomes 4, and the next increment is 3.
            useIncrementalFiles();
            deleteFiles(this.filesToUse);
            findMaxNumber();
            computeNextNumber();
        }

        // Snapshot of the files left after deletion; buildCommand passes them after sbset.
        this.fileArray = new String[this.fileNames.size()];
        for (int i = 0; i < fileArray.length; i++)
            fileArray[i] = ((String) this.fileNames.get(i));
    }

    private void setTypeCode()
    {
        if ("DATABASE".equals(this.backupType))
            this.typeCode = "FULL";
        if ("DIFFERENTIAL".equals(this.backupType))
            this.typeCode = "DIFF";
        if ("LOG".equals(this.backupType))
            this.typeCode = "INCR";
    }

    /**
     * Compares the one character after "_Vol-b001-d00" across files, such as "1" in
     * "C_Vol-b001-d001-i000". Two differing values, for example d001 and d002 side by side, clear
     * consistentDigits, which forces a full run. With no matching files the flag stays true.
     */
    private void checkDigitConsistency()
    {
        String digitValue = null;

        this.consistentDigits = true;

        for (int i = 0; i < this.fileNames.size(); i++)
        {
            String fileName = (String) this.fileNames.get(i);
            int pos = fileName.indexOf("_Vol-b001-d00");
            if (pos > -1)
            {
                String value = fileName.substring(pos + "_Vol-b001-d00".length(), pos + "_Vol-b001-d00".length() + 1);
                if (digitValue == null)
                    digitValue = value;
                else if (!value.equals(digitValue))
                {
                    this.consistentDigits = false;
                    return;
                }
            }
        }
    }

    private void detectSpfFile()
    {
        // For drive "C" this is "C_Vol-b001.spf", matched anywhere in a path.
        String matchString = new StringBuffer().append(this.volumeStem).append(".spf").toString();
        int pos = indexOfFileContaining(this.fileNames, matchString);
        this.hasSpfFile = (pos > -1);
    }

    private void detectDiffVolume()
    {
        int pos = indexOfFileContaining(this.fileNames, this.diffStem);

        if (pos == -1)
        {
            this.hasDiffVolume = false;
            this.diffVolIndex = -1;
        }
        else
        {
            this.hasDiffVolume = true;
            String fileName = (String) this.fileNames.get(pos);
            int index = fileName.indexOf(this.diffStem);
            // Takes "00" plus the next character. For "C_Vol-b001-d001-i002" that gives "001", so
            // diffVolIndex is 1. Only the first matching file in list order is read.
            String digit = fileName.substring(index + this.diffStem.length() - 2, index + this.diffStem.length() + 1);
            this.diffVolIndex = Integer.parseInt(digit);
        }

        // Sorts again because file numbers depend on the diffVolIndex just set.
        Collections.sort(this.fileNames, new VolumeIndexComparator(this));
    }

    private void detectMaxIncrement()
    {
        // Any name containing "-i999" means increment numbering reached its top, which forces a
        // full run.
        int pos = indexOfFileContaining(this.fileNames, "-i999");
        this.hasMaxIncrement = (pos > -1);
    }

    private void determineRunType()
    {
        // Rules are checked in order and the first match returns. With no match, runType stays -1
        // and backupType decides.
        this.runType = -1;

        if ((this.backupMode != -1) && (this.backupMode == 3))
        {
            this.runType = 1;
            return;
        }

        if (!this.consistentDigits)
        {
            this.runType = 1;
            return;
        }

        if (this.hasMaxIncrement)
        {
            this.runType = 1;
            logEvent(this.messages.getMessage("BS_SHADOW_PROTECT_INCFILE_REACH_MAX"));
            return;
        }

        // Increments and differentials need the base volume file; without it a full image is taken
        // and the missing path is logged.
        if ((!this.hasSpfFile) && (("LOG".equals(this.backupType)) || ("DIFFERENTIAL".equals(this.backupType))))
        {
            this.runType = 1;
            logEvent(this.messages.getMessage("BS_SHADOW_PROTECT_MISSING_FULLFILE", getBaseVolumePath(this.outputDir)));
            return;
        }
    }

    private void checkMissingDiff()
    {
        // Only for LOG runs: a first diff whose "-d001-i000" file is absent leads to a new
        // differential instead.
        if (("LOG".equals(this.backupType)) && (this.hasFirstDiff) && (!this.hasBaseVolume))
        {
            this.runType = 3;
            logEvent(this.messages.getMessage("BS_SHADOW_PROTECT_MISSING_DIFFFILE", getIndexFilePath(this.outputDir)));
            return;
        }
    }

    private void checkFirstDiff()
    {
        // Only diff index 1 counts as a first diff.
        if (this.hasDiffVolume)
            this.hasFirstDiff = (this.diffVolIndex == 1);
        else
            this.hasFirstDiff = false;
    }

    private void checkBaseVolume()
    {
        this.hasBaseVolume = false;
        if (this.hasFirstDiff)
        {
            for (int i = 0; i < this.fileNames.size(); i++)
            {
                int pos = ((String) this.fileNames.get(i)).indexOf("_Vol-b001-d001-i000");
                if (pos > -1)
                {
                    this.hasBaseVolume = true;
                    return;
                }
            }
        }
        else
            this.hasBaseVolume = true;
    }

    private void useAllFiles()
    {
        // A copy, so deleteFiles can remove entries from fileNames while walking this list.
        this.filesToUse = new LinkedList(this.fileNames);
    }

    private void useDiffFiles()
    {
        this.filesToUse = new LinkedList();
        for (int i = 0; i < this.fileNames.size(); i++)
        {
            String fileName = (String) this.fileNames.get(i);
            // The marker also matches increment names, so increments of any diff index are
            // included.
            if (fileName.indexOf("_Vol-b001-d00") > -1)
                this.filesToUse.add(fileName);
        }
    }

    // Increment files must be numbered consecutively from 3; from the first gap on, the rest are taken
    private void useIncrementalFiles()
    {
        int expectedNumber = 3;
        this.filesToUse = new LinkedList();
        for (int i = 0; i < this.fileNames.size(); i++)
        {
            String fileName = (String) this.fileNames.get(i);
            if (isIncrementFile(fileName))
            {
                int nextNumber = parseFileNumber(fileName);

                if (nextNumber != expectedNumber)
                {
                    // fileNames is sorted by number and this file is at least 3, so every later
                    // name is also an increment. If the first increment is not i001, all
                    // increments are taken.
                    for (int j = i; j < this.fileNames.size(); j++)
                        this.filesToUse.add(this.fileNames.get(j));

                    this.incrementalBroken = true;
                    return;
                }

                expectedNumber++;
            }
        }
        this.incrementalBroken = false;
    }

    private void buildFileNumbers()
    {
        for (int i = 0; i < this.fileNames.size(); i++)
        {
            String fileName = (String) this.fileNames.get(i);

            this.fileNumbers.put(fileName, new Integer(parseFileNumber(fileName)));
        }
    }

    private boolean isIncrementFile(String filename)
    {
        // With diffVolIndex 1 the marker is "_Vol-b001-d001-i"; while it is -1, the marker reads
        // "_Vol-b001-d00-1-i".
        String part = new StringBuffer().append("_Vol-b001-d00").append(this.diffVolIndex).append("-i").toString();
        int pos = filename.indexOf(part);

        boolean result = pos > -1;
        if (result)
        {
            int start = filename.lastIndexOf("-i");
            String digit = filename.substring(start + 2, start + 2 + 3);
            // An i000 file is not an increment, so parseFileNumber gives it 2 as the differential.
            result = !digit.equals("000");
        }

        return result;
    }

    // Orders files: base volume 1, differential 2, increments 3 and up
    private int parseFileNumber(String filename)
    {
        int value = -1;

        if (isIncrementFile(filename))
        {
            int start = filename.lastIndexOf("-i");
            String digit = filename.substring(start + 2, start + 2 + 3);
            // "000" never gets here because isIncrementFile rejects it, so stripping cannot empty
            // the string. For example, "012" becomes 12, and the file number is 14.
            while (digit.startsWith("0"))
                digit = digit.substring(1);

            value = Integer.parseInt(digit);
            value += 2;
        }
        else if (filename.indexOf("_Vol-b001-d00") > -1)
        {
            value = 2;
        }
        else if (filename.indexOf("_Vol-b001") > -1)
        {
            value = 1;
        }
        return value;
    }

    private void findMaxNumber()
    {
        // Stays -100 when no increment exists, which computeNextNumber reads as none.
        int maxNumber = -100;

        for (int i = 0; i < this.fileNames.size(); i++)
        {
            String fileName = (String) this.fileNames.get(i);
            if (isIncrementFile(fileName))
            {
                int number = parseFileNumber(fileName);
                if (number > maxNumber)
                    maxNumber = number;
            }
        }

        this.maxIncrement = maxNumber;
    }

    private void computeNextNumber()
    {
        if (this.maxIncrement < 0)
            this.nextIncrement = 1;
        else
            this.nextIncrement = (this.maxIncrement + 1 - 2);
    }

    protected String getBaseVolumePath(File dataDir)
    {
        return replaceVolumeName("_Vol-b001", dataDir.getAbsolutePath());
    }

    protected String getIndexFilePath(File dataDir)
    {
        // replaceFirst takes a regular expression, so the first match of any character followed by
        // "spf" becomes ".spi".
        return replaceVolumeName("_Vol-b001-d001-i000", dataDir.getAbsolutePath()).replaceFirst(".spf", ".spi");
    }

    public void buildCommand()
    {
        // Precondition: prepareRestore has run. A created snapshot is read through its shadow path
        // with "-fs" plus the original name; otherwise the raw device is read with "-f".
        boolean isSnapped = (this.shadowCopy != null) && (this.shadowCopy.IsSnapShotCreated());

        String driveSpec = null;
        if (isSnapped)
        {
            driveSpec = this.shadowCopy.VolumeToShadowPath(toWindowsDir(this.volumeName));
            if (driveSpec.endsWith(File.separator))
                driveSpec = driveSpec.substring(0, driveSpec.length() - 1);
        }
        else
        {
            // Volume "C" gives the device path \\.\C: after trimming a trailing separator and
            // adding the colon if absent.
            driveSpec = new StringBuffer().append("\\\\.\\").append(this.volumeName).toString();
            if (driveSpec.endsWith(File.separator))
                driveSpec = driveSpec.substring(0, driveSpec.length() - 1);
            if (!driveSpec.endsWith(":"))
                driveSpec = new StringBuffer().append(driveSpec).append(":").toString();
        }

        // runType 1 or 3 overrides the requested type, matching the file choice made in
        // prepareRestore.
        String effectiveBackup = this.backupType;
        if (this.runType == 1)
            effectiveBackup = "DATABASE";
        else if (this.runType == 3)
            effectiveBackup = "DIFFERENTIAL";

        if ("DATABASE".equals(effectiveBackup))
        {
            //output to spf
            this.outputPath = getBaseVolumePath(this.outputDir);

            if (isSnapped)
                this.command = new String[]{new StringBuffer().append(this.backupSet.getBinDir()).append(File.separator).append("sbrun.exe").toString(),
                                            "-mdn", "(", "sbvol", "-fs", driveSpec, this.shadowCopy.getOriginalName(toWindowsDir(this.volumeName)),
                                            ":", "sbcrypt", "-50", ":", "sbfile", "-wd", this.outputPath, ")"};
            else
                this.command = new String[]{new StringBuffer().append(this.backupSet.getBinDir()).append(File.separator).append("sbrun.exe").toString(),
                                            "-mdn", "(", "sbvol", "-f", driveSpec, ":", "sbcrypt", "-50", ":", "sbfile", "-wd", this.outputPath, ")"};
        }
        else if ("DIFFERENTIAL".equals(effectiveBackup))
        {
            //output to spi
            this.outputPath = getIndexFilePath(this.outputDir);

            int offset = isSnapped ? 1 : 0;
            // 16 fixed entries, plus one for the original name when snapped, plus one per file. A
            // snapped volume with two files needs 19, and next finishes at exactly the array
            // length.
            this.command = new String[16 + offset + this.fileArray.length];
            int next = 0;
            this.command[(next++)] = new StringBuffer().append(this.backupSet.getBinDir()).append(File.separator).append("sbrun.exe").toString();
            this.command[(next++)] = "-mdn";
            this.command[(next++)] = "(";
            this.command[(next++)] = "sbvol";
            this.command[(next++)] = (isSnapped ? "-fs" : "-f");
            this.command[(next++)] = driveSpec;
            if (isSnapped)
                this.command[(next++)] = this.shadowCopy.getOriginalName(toWindowsDir(this.volumeName));
            this.command[(next++)] = ":";
            this.command[(next++)] = "sbset";
            for (int i = 0; i < this.fileArray.length; i++)
                this.command[(next++)] = this.fileArray[i];

            this.command[(next++)] = ":";
            this.command[(next++)] = "sbcrypt";
            this.command[(next++)] = "-50";
            this.command[(next++)] = ":";
            this.command[(next++)] = "sbfile";
            this.command[(next++)] = "-wd";
            this.command[(next++)] = this.outputPath;
            this.command[(next++)] = ")";
        }
        else if ("LOG".equals(effectiveBackup))
        {
            //output to spi
            String sValue = new StringBuffer().append("").append(this.nextIncrement).toString();
            while (sValue.length() < 3)
                sValue = new StringBuffer().append("0").append(sValue).toString();
            if (this.hasDiffVolume)
                this.outputPath = replaceVolumeName(new StringBuffer().append("_Vol-b001-d00").append(this.diffVolIndex).append("-i").append(sValue).toString(), this.outputDir.getAbsolutePath());
            else
            {
                this.outputPath = replaceVolumeName(new StringBuffer().append("_Vol-b001-d000-i").append(sValue).toString(), this.outputDir.getAbsolutePath());
            }
            this.outputPath = this.outputPath.replaceFirst(".spf", ".spi");

            if (this.incrementalBroken)
                logEvent(this.messages.getMessage("BS_SHADOW_PROTECT_INCREMENTAL_BROKEN_RESTART_AT", this.outputPath));

            int offset = isSnapped ? 1 : 0;
            this.command = new String[16 + offset + this.fileArray.length];
            int next = 0;
            this.command[(next++)] = new StringBuffer().append(this.backupSet.getBinDir()).append(File.separator).append("sbrun.exe").toString();
            this.command[(next++)] = "-mdn";
            this.command[(next++)] = "(";
            this.command[(next++)] = "sbvol";
            this.command[(next++)] = (isSnapped ? "-fs" : "-f");
            this.command[(next++)] = driveSpec;
            if (isSnapped)
                this.command[(next++)] = this.shadowCopy.getOriginalName(toWindowsDir(this.volumeName));
            this.command[(next++)] = ":";
            this.command[(next++)] = "sbset";
            for (int i = 0; i < this.fileArray.length; i++)
                this.command[(next++)] = this.fileArray[i];

            this.command[(next++)] = ":";
            this.command[(next++)] = "sbcrypt";
            this.command[(next++)] = "-50";
            this.command[(next++)] = ":";
            this.command[(next++)] = "sbfile";
            this.command[(next++)] = "-wd";
            this.command[(next++)] = this.outputPath;
            this.command[(next++)] = ")";
        }
    }

    private String toWindowsDir(String oldPath)
    {
        // Every '_' becomes a backslash and a trailing separator is ensured. With a backslash
        // separator, "C" becomes "C\".
        String result = oldPath.replace('_', '\\');

        if (result.endsWith(File.separator))
            return result;

        return new StringBuffer().append(result).append(File.separator).toString();
    }

    private List listVolumeFiles(File sourceDir, String driveName)
    {
        List result = new LinkedList();
        // Keeps only files that isSpfFile accepts and whose first letter, as
        // ShadowProtectBackupSet reports it, equals driveName, stored as absolute paths.
        File[] avail = sourceDir.listFiles();
        for (int i = 0; i < avail.length; i++)
        {
            File next = avail[i];

            if ((ShadowProtectBackupSet.isSpfFile(next)) && (driveName.equals(ShadowProtectBackupSet.getFirstLetter(next))))
                result.add(next.getAbsolutePath());
        }

        Collections.sort(result, new VolumeIndexComparator(this));

        return result;
    }

    private int indexOfFileContaining(List source, String matchString)
    {
        for (int i = 0; i < source.size(); i++)
        {
            String next = (String) source.get(i);
            // A plain containment test; the first matching index in list order is returned.
            if (next.lastIndexOf(matchString) > -1)
                return i;
        }

        return -1;
    }

    public void deleteFile(String filepath)
    {
        File toDelete = new File(filepath);
        toDelete.delete();
    }

    public void deleteFiles(List files)
    {
        for (int i = 0; i < files.size(); i++)
        {
            String next = (String) files.get(i);
            // Keeps fileNames in step with the disk so fileArray lists only surviving files.
            this.fileNames.remove(next);
            deleteFile(next);
        }
    }

    public void logEvent(String text)
    {
        // The same text goes to the info log, a structured record with empty detail and code -1,
        // the server log and the local log.
        this.backupEvent.fireLogInfoEvent(text);
        LogBackupEvent logEvent = new LogBackupEvent();
        logEvent.message = text;
        logEvent.detail = "";
        logEvent.code = -1;
        this.backupEvent.fireLogBackupEvent(logEvent);

        this.backupEvent.fireLogServerInfoEvent(text);
        this.backupEvent.fireLogLocalInfoEvent(text);
    }

    static int parseNumber(VolumeFileSet volFileSet, String filename)
    {
        // Static bridge that lets VolumeIndexComparator reach the private parseFileNumber.
        return volFileSet.parseFileNumber(filename);
    }
}
