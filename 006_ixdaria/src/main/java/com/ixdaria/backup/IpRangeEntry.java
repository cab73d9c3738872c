package com.ixdaria.backup;

/**
* Model class for entry in IpRangeConfig
*/
public class IpRangeEntry {

    private String rangeId;
    private String startIp;
    private String endIp;

    /**
     * Default construct for IpRangeEntry
     */
    public IpRangeEntry() {
        // The default entry spans the whole IPv4 range, with range ID -1.
        this("-1", "0.0.0.0", "255.255.255.255");
    }

    /**
     * Construct a IP range entry
     *
     * @param rangeId   The range ID
     * @param startIp   The start IP address
     * @param endIp     The end IP address
     */
    public IpRangeEntry(String rangeId, String startIp, String endIp) {
        this.rangeId = rangeId;
        this.startIp = startIp;
        this.endIp = endIp;
    }

    /**
     * Get the range ID
     *
     * @return Return the range ID
     */
    public String getRangeId() {
        return rangeId;
    }

    /**
     * Get the start IP address
     *
     * @return Return the start IP address
     */
    public String getStartIp() {
        return startIp;
    }

    /**
     * Get the end IP address
     *
     * @return Return the end IP address
     */
    public String getEndIp() {
        return endIp;
    }

    /**
     * To determine whether this {@code IpRangeEntry} is equal to another.
     *
     * @param o     Another {@code IpRangeEntry} object
     * @return To return true when this {@code IpRangeEntry} is equal to another.
     */
    public boolean equals(Object o) {
        // All three strings are compared. A null field in this entry throws NullPointerException.
        if (o != null && o instanceof IpRangeEntry) {
            IpRangeEntry toBeCompared = (IpRangeEntry) o;

            // To compare its value
            if (rangeId.equals(toBeCompared.getRangeId())
                    && startIp.equals(toBeCompared.getStartIp())
                    && endIp.equals(toBeCompared.getEndIp())) {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // Built from the same three strings as equals.
        return (rangeId + " " + startIp + " " + endIp).hashCode();
    }

    /**
     * Get the text representation of this {@code IpRangeEntry}
     *
     * @return Return the text representation of this {@code IpRangeEntry}
     */
    public String toString() {
        // The range ID is left out, so entries that differ only by ID print the same.
        return new StringBuffer().append(startIp)
                                 .append(" - ")
                                 .append(endIp)
                                 .toString();
    }

    public Object clone() {
        // Builds a new entry holding the same three strings instead of calling Object.clone.
        return new IpRangeEntry(rangeId, startIp, endIp);
    }
}
