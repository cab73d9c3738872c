/*
 * Holds one file's name, path, type, owner, checksum, modified and created times, and size. All
 * fields are set once in the constructor and are only read afterwards.
 */
package com.ixdaria.backup;

public class FileEntryInfo
{    
    private String name;
    private int type;
    private String owner;
    private String checksum;
    private String modified;
    private String created;
    private int size;    
    private String path;
    
    /**
     * In the argument list checksum comes before owner, unlike the field order, and both times are
     * strings, so swapped string arguments compile without error.
     */
    public FileEntryInfo(final String name, final String path, 
                        final int type, final String checksum, final String owner, 
                        final String modified, final String created, final int size)
    {
        this.name = name;
        this.path = path;
        this.type = type;
        this.owner = owner;
        this.checksum = checksum;
        this.modified = modified;
        this.created = created;
        this.size = size;
    }
    
    public final String getName(){return name;}

    public final String getPath(){return path;}

    public final int getType(){return type;}

    public final String getOwner(){return owner;}

    public final String getChecksum(){return checksum;}

    public final String getModified(){return modified;}

    public final String getCreated(){return created;}

    public final int getSize() {return size;}
    
}
