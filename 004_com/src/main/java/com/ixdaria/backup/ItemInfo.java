/*
 * Holder of a name, path, count and size fixed in the constructor and exposed only through
 * getters; defaultType is a separate mutable static shared by every instance.
 */
package com.ixdaria.backup;

public class ItemInfo
{
    public static String defaultType = "basic";
    
    private String name;
    private String path; 
    private int count;
    private long size;
    
    public ItemInfo(String name, String path, int count, long size)
    {
        this.path = path;
        this.count = count;
        this.size = size;
        this.name   = name;
    }
        
    public final String getPath()
    {
        return path; 
    }
    
    public final int getCount()
    {
        return count; 
    }
    
    public final long getSize()
    {
        return size; 
    }
    
    public final String getName()
    {
        return name; 
    }
}
