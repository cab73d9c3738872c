package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class represents a list of names, where each name is associated with a
 * timestamp. The names are arranged in such a way that given a reference name,
 * the next name (with respect to creation time) can easily be looked up.
 */
public class TimestampedNameList {
    
    private static Comparator comparator = new TimestampComparator();
    private ArrayList items = new ArrayList();
    
    /**
     * The placeholder entry has timestamp 0, so it sorts after every name added later, and getNext
     * on the oldest real name returns it.
     */
    public TimestampedNameList() {
        TimestampedName entry = new TimestampedName("", 0);
        items.add(entry);
    }
    
    /**
     * Entries are kept newest first. A null name returns the first entry's name. A name that is
     * last or absent returns null.
     */
    public String getNext(String name) {
        for (int i = 0; i < items.size(); i++) {
            TimestampedName entry = (TimestampedName) items.get(i);
            if (name == null) {
                return entry.getName();
            }
            
            if (entry.getName().equals(name) && i + 1 < items.size()) {
                return ((TimestampedName) items.get(i + 1)).getName();
            }
        }
        
        return null;
    }
    
    public void add(String name) {
        if (name != null) {
            TimestampedName entry = new TimestampedName(name);
            // Names are unique. Re-adding a name keeps the existing entry and its original
            // timestamp.
            if (!items.contains(entry)) {
                items.add(entry);
            }
            Collections.sort(items, comparator);
        }
    }
    
    public void remove(String name) {
        if (name != null) {
            items.remove(new TimestampedName(name));
        }
    }
    
    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList getItems() {
        return items;
    }

    public boolean contains(String name) {
        TimestampedName query = new TimestampedName(name);
        return items.contains(query);
    }
}
