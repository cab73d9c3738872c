/*
 * Holds a retention rule as a type and a value, defaulting to DAYS and 7, together with a list of
 * names and a list of RetentionEntry objects. equals compares all four. clone builds a fresh
 * policy with a new list of the same names and a list of cloned entries.
 */
package com.ixdaria.vmhost;

import java.util.ArrayList;
import java.util.Comparator;

public class RetentionPolicy {
    private String type;
    private int value;
    private ArrayList names;
    private ArrayList entries;
    private Comparator comparator;

    public RetentionPolicy() {
        this("DAYS", 7);
    }

    public RetentionPolicy(String type, int value) {
        this(type, value, new ArrayList(1), new ArrayList(1));
    }

    /**
     * The given lists are stored as they are, and the comparator is created with a back reference
     * to this policy.
     */
    public RetentionPolicy(String type, int value, ArrayList name, ArrayList packagefile) {
        this.comparator = new ReverseStringComparator(this);
        this.type = type;
        this.value = value;
        this.names = name;
        this.entries = packagefile;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof RetentionPolicy) {
            RetentionPolicy rp = (RetentionPolicy)obj;
            return this.type.equals(rp.getType()) && this.value == rp.getValue() && this.names.equals(rp.getNames()) && this.entries.equals(rp.getEntries());
        } else {
            return false;
        }
    }

    public String toString() {
        return "Retention";
    }

    public ArrayList getNames() {
        return this.names;
    }

    public void setEntries(ArrayList entries) {
        this.entries = entries;
    }

    public ArrayList getEntries() {
        return this.entries;
    }

    public Object clone() {
        ArrayList new_entries = new ArrayList();
        // The names are copied into a new list without cloning them, while each entry is cloned
        // one by one below.
        RetentionPolicy new_rp = new RetentionPolicy(this.type, this.value, new ArrayList(this.names), new ArrayList(1));

        for(int i = 0; i < this.entries.size(); ++i) {
            RetentionEntry rpe = (RetentionEntry)this.entries.get(i);
            new_entries.add(rpe.clone());
        }

        new_rp.setEntries(new_entries);
        return new_rp;
    }
}
