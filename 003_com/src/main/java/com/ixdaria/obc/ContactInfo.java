/*
 * Holds one contact entry: an id, a value and a display label. Equality and hashing depend only on
 * the id. Ids come from a shared, synchronized, time-based counter when the caller does not supply
 * one.
 */
package com.ixdaria.obc;

public class ContactInfo
{
    private String id;
    private String value;
    private String label;

    /**
     * Shared by all instances and read and written only inside the synchronized nextId, so
     * concurrent constructors cannot hand out the same id.
     */
    private static long lastId = 0;


    private static synchronized String nextId()
    {
        long now = System.currentTimeMillis();
        // Example: with now = 1000 and lastId = 1000, the result is 1001; a second call in the
        // same millisecond gives 1002.
        lastId = (now > lastId) ? now : lastId + 1;
        return Long.toString( lastId);
    }


    public ContactInfo()
    {
    }


    public ContactInfo(String value, String label)
    {
        // The id defaults to the current time in milliseconds, moved forward when needed so
        // that two contacts made in the same millisecond still get distinct ids.
        this(nextId(), value, label);
    }


    public ContactInfo(String id, String value, String label)
    {
        this.id = id;
        this.value = value;
        this.label = label;
    }


    public final String getId()
    {
        return this.id;
    }


    public final void setValue(String value)
    {
        this.value = value;
    }


    public final String getValue()
    {
        return this.value;
    }


    public final void setLabel(String value)
    {
        this.label = value;
    }


    public final String getLabel()
    {
        return this.label;
    }


    /**
     * Two contacts with the same id are equal even when their value and label differ.
     */
    public final boolean equals(Object obj)
    {
        if ((obj == null) || (!(obj instanceof ContactInfo))) return false;
        ContactInfo other = (ContactInfo)obj;
        return this.id.equals( other.id);
    }


    public final int hashCode()
    {
        // A null id hashes to 0, which keeps hashCode consistent with equals.
        return (this.id == null) ? 0 : this.id.hashCode();
    }


    public final String toString()
    {
        return this.label;
    }

}


/* ContactInfo.java */
