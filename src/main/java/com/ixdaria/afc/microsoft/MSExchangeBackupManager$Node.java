package com.ixdaria.afc.microsoft;

/**
 * A named node of the Exchange tree, such as a server, storage group or database; its type is one
 * of the *_TYPE names. Two nodes are equal when both type and name are.
 */
public class MSExchangeBackupManager$Node
{
    private String type;
    private String name;

    public MSExchangeBackupManager$Node(String type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof MSExchangeBackupManager$Node))
            return false;
        MSExchangeBackupManager$Node n = (MSExchangeBackupManager$Node)o;
        return String.valueOf(type).equals(String.valueOf(n.type)) && String.valueOf(name).equals(String.valueOf(n.name));
    }

    public int hashCode()
    {
        return String.valueOf(type).hashCode() * 31 + String.valueOf(name).hashCode();
    }

    public String toString()
    {
        return name;
    }
}
