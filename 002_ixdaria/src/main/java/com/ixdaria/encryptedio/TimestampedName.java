/*
 * Pairs a name with a millisecond timestamp, taken from the current clock when none is given.
 * Equality looks only at the name, so two instances with the same name but different timestamps
 * match in list contains and remove calls.
 */
package com.ixdaria.encryptedio;

/**
 * This class represents a name, tagged with a timestamp.
 */
public class TimestampedName {
    
    private String name;
    private long timestamp;

    public TimestampedName(String name) {
        this.name = name;
        timestamp = System.currentTimeMillis();
    }
    
    public TimestampedName(String name, long ts) {
        this.name = name;
        timestamp = ts;
    }
    
    public String getName() {
        return name;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof TimestampedName) == false) {
            return false;
        }
        
        TimestampedName other = (TimestampedName) obj;
        return name.equals(other.getName());
    }
}
