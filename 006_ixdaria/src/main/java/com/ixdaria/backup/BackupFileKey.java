/*
 * Builds, parses and orders string keys for backup file entries. A key joins six parts with '+':
 * base path, three-digit depth, directory flag (0 for a directory, 1 otherwise), full path, offset
 * and type byte. buildKey and computeDepthCode produce the string from an entry. parseKey splits a
 * key string, passed to the constructor or loaded through readFrom, back into the fields.
 * compareKeys orders keys by type code and then by name.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;

public class BackupFileKey extends FileKey
{
    private String fileType = "";

    private long offset;

    private String name = "";

    private String basePath;

    private String depthCode = "";

    public BackupFileKey()
    {}

    public BackupFileKey(BackupFileKey other)
    {
        super(other);

        fileType = other.fileType;
        offset = other.offset;
        name = other.name;
        basePath = other.basePath;
        depthCode = other.depthCode;
    }

    public BackupFileKey(String inBasePath, BackupFileEntry entry)
    {
        this(buildKey(inBasePath, entry));

        depthCode = computeDepthCode(entry.getFullPath());
        basePath = inBasePath;
    }

    public BackupFileKey(String inKey)
    {
        super(inKey);
        parseKey(inKey);
    }

    @Override
    public int readFrom(byte[] buffer, int offset, int length)
    {
        int rv = super.readFrom(buffer, offset, length);

        String key = super.getKeyString();
        // The key string just read from the buffer is parsed so that the derived fields match the
        // loaded bytes.
        parseKey(key);

        return(rv);
    }

    protected void parseKey(String inKey)
    {
        try
        {
            // The base path ends at the first '+', so it cannot contain one. Offset and type come
            // from the last two '+' separators, which lets the full path, between the third and
            // second-to-last '+', contain '+' itself.
            int firstPlusIdx = inKey.indexOf("+");
            int secondPlusIdx = inKey.indexOf("+", firstPlusIdx + 1);
            int thirdPlusIdx = inKey.indexOf("+", secondPlusIdx + 1);
            int fileTypePlusIdx = inKey.lastIndexOf("+");
            int offsetPlusIdx = inKey.lastIndexOf("+", fileTypePlusIdx - 1);

            basePath = inKey.substring(0, firstPlusIdx);
            fileType = BackupFileEntry.getTypeCode(Byte.parseByte(inKey.substring(fileTypePlusIdx + 1)));
            depthCode = inKey.substring(firstPlusIdx + 1, secondPlusIdx);
            name = inKey.substring(thirdPlusIdx + 1, offsetPlusIdx);
            offset = new Long(inKey.substring(offsetPlusIdx + 1, fileTypePlusIdx)).longValue();
        }
        catch(RuntimeException e)
        {
            // Any malformed key surfaces as one RuntimeException that carries the whole key text.
            throw new RuntimeException("[BackupFileKey.parseKey] sData=" + inKey, e);
        }
    }

    @Override
    public Object clone()
    {
        return(new BackupFileKey(this));
    }

    public int compareKeys(BackupFileKey other)
    {
        // Entries whose type code is "T" sort ahead of all others. Otherwise names are compared
        // with a '+' appended, so for example "a!" sorts before "a" because '!' is below '+'.
        if("T".equals(fileType) && !"T".equals(other.fileType))
            return(-1);
        else if("T".equals(other.fileType) && !"T".equals(fileType))
            return(1);

        return((name + "+").compareTo(other.name + "+"));
    }

    private static boolean isValidType(byte inType)
    {
        if(inType == 3 || inType == 4 || inType == 5 || inType == 6 || inType == 7)
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }

    private static String computeDepthCode(String inF)
    {
        String sValue = "";
        int i = 0;
        if(inF != null)
        {
            char slash = FileOps.getSeparator(inF);

            int slashIdx = inF.indexOf(slash);
            // Depth is the number of separator characters in the path; with '/' as the separator,
            // "a/b/c" counts 2 and becomes "002".
            while(slashIdx >= 0)
            {
                i++;
                slashIdx = inF.indexOf(slash, slashIdx + 1);
            }

            // A path whose only separator is its last character counts as depth 0.
            if(i == 1 && inF.length() > 0 && inF.charAt(inF.length() - 1) == slash)
                i = 0;
        }

        // Paths starting with two backslashes drop one level, so the entry directly under the host
        // lands at depth 1. The bare two-backslash prefix itself is depth 0.
        if(inF != null && inF.startsWith("\\\\")) // Windows UNC
        {
            if(inF.equals("\\\\")) // UNC Host only always will be depth 0
                i = 0;
            else
                i = i - 1; // Depth level 1 directly under UNC Host
        }

        // Padding to three digits keeps lexical key order in step with numeric depth up to 999.
        if(i >= 100)
            sValue = "" + i;
        else if(i >= 10)
            sValue = "0" + i;
        else
            sValue = "00" + i;
        return(sValue);
    }

    private static String buildKey(String inBasePath, BackupFileEntry entry)
    {
        // Types other than 3 through 7 are written with offset -1 instead of the entry's own
        // offset.
        if(isValidType(entry.getType()) == false)
        {
            return(inBasePath + "+" + computeDepthCode(entry.getFullPath()) + "+" + (entry.isDirectory() ? "0" : "1") + "+" + entry.getFullPath() + "+" + "-1" + "+" + entry.getType());
        }

        return(inBasePath + "+" + computeDepthCode(entry.getFullPath()) + "+" + (entry.isDirectory() ? "0" : "1") + "+" + entry.getFullPath() + "+" + entry.getOffset() + "+" + entry.getType());
    }
}
