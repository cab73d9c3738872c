/*
 * Holds a backup file's key as one '+'-joined string plus the fields parsed from it: backup path,
 * zero-padded depth, file path (kept in hash), size and type name. Keys are built from a
 * BackupFile by buildKey or given as a string, and parseKey runs after every key change so the
 * fields match SimpleKey's key.
 */
package com.ixdaria.backup;

public class BackupFileKey extends SimpleKey
{
    private String typeName = "";
    private long   size;
    private String hash = "";
    private String path;
    private String depth = "";

    public BackupFileKey()
    {
        super();
    }

    public BackupFileKey(BackupFileKey aKey)
    {
        // Copies every parsed field along with the superclass state, so clone yields a key with
        // equal fields.
        super(aKey);

        // BackupFileKey members
        this.typeName = aKey.typeName;
        this.size = aKey.size;
        this.hash = aKey.hash;
        this.path = aKey.path;
        this.depth = aKey.depth;
    }

    public BackupFileKey(String aPath, BackupFile aFile)
    {
        // The built string is parsed by the String constructor first; depth and path are then set
        // again from the same inputs.
        this(buildKey(aPath, aFile));
        this.depth = formatDepth(aFile.getPath());
        this.path = aPath;
    }

    public BackupFileKey(String aKey)
    {
        super(aKey);
        parseKey(aKey);
    }

    public final int updateRange(byte[] aBuffer, int aOffset, int aSz)
    {
        // After the superclass updates its key from the buffer, the fields are re-parsed so they
        // match the new key.
        int ret = super.updateRange(aBuffer, aOffset, aSz);

        // load all relevant data from super.getKey()
        String thisKey = super.getKey();
        parseKey(thisKey);

        return ret;
    }

    protected final void parseKey(String aKey)
    {
        try
        {
            // The first three separators are found from the front and the last two from the back,
            // so a file path holding '+' still parses. The first field must not contain '+'. For
            // 'p+003+1+a+b+-1+2', hash is 'a+b' and size is -1.
            int i1 = aKey.indexOf("+");
            int i2 = aKey.indexOf("+", i1 + 1);
            int i3 = aKey.indexOf("+", i2 + 1);
            int i4 = aKey.lastIndexOf("+");
            int i5 = aKey.lastIndexOf("+", i4 - 1);

            this.path = aKey.substring(0, i1);
            this.typeName = BackupFile.getTypeName(Byte.parseByte(aKey.substring(i4 + 1)));  // [0]path+[1]depth+[2]0=Folder1=File+[3]file path+[4]size+[5]fileType
            this.depth = aKey.substring(i1 + 1, i2);
            this.hash = aKey.substring(i3 + 1, i5);
            this.size = (new Long(aKey.substring(i5 + 1, i4))).longValue();
        }
        catch (RuntimeException e)
        {
            // A missing '+' or a non-numeric size or type ends up here, rethrown with the whole
            // key in the message.
            throw new RuntimeException("[BackupFileKey.parseKey] sData=" + aKey, e);
        }
    }

    public final Object clone()
    {
        return new BackupFileKey(this);
    }

    private static final boolean isSpecialType(byte aType)
    {
        // Only types 3, 4 and 5 put the real file size into the key; all other types get -1.
        return aType == 3 || aType == 4 || aType == 5;
    }

    private static final String formatDepth(String aPath)
    {
        int depth = 0;
        String depthStr = "";
        if (aPath != null)
        {
        	char separator = FileUtil.getSeparator(aPath);
        	
            // Depth is the count of separators, except that a path whose single separator is its
            // last character has depth 0.
            for (int o = aPath.indexOf(separator); o >= 0; o = aPath.indexOf(separator, o + 1)){
                depth++;
            }
            if (depth == 1 && aPath.length() > 0 && aPath.charAt(aPath.length() - 1) == separator){
                depth = 0;
            }
        }
        // A path starting with two backslashes loses one level; the bare two-backslash prefix has
        // depth 0.
        if (aPath != null && aPath.startsWith("\\\\")){
            if (aPath.equals("\\\\")){
                depth = 0;
            }
            else{
                depth--;
            }
        }

        // zero-padded to three digits
        if (depth >= 100){
            depthStr = "" + depth;
        }
        else if (depth >= 10){
            depthStr = "" + '0' + depth;
        }
        else{
            depthStr = "" + "00" + depth;
        }
        
        return depthStr;
    }
    
    private static final String buildKey(String aBkupPath, BackupFile aFile)
    {
        String key = "";        
        if (!isSpecialType(aFile.getType()))
        {
            key = aBkupPath + "+" + formatDepth(aFile.getPath()) + "+" + (aFile.isDirectory() ? "0" : "1") + "+" + aFile.getPath() + '+' + "-1" + '+' + aFile.getType(); // [0]path+[1]depth+[2]0=Folder1=File+[3]file path+[4]size+[5]fileType
        }
        else
        {
            key = aBkupPath + "+" + formatDepth(aFile.getPath()) + "+" + (aFile.isDirectory() ? "0" : "1") + "+" + aFile.getPath() + '+' + aFile.getSize() + '+' + aFile.getType(); // [0]path+[1]depth+[2]0=Folder1=File+[3]file path+[4]size+[5]fileType
        }
        
        return key;
    }
}
