package com.ixdaria.backup;

/**
 * A class to store information about a range of IP addresses.
 */
public class IpRange
{

    /**
     * Addresses are kept as plain strings. Nothing here checks their format or that the start
     * comes before the end.
     */
    private String label;
    private String startAddress;
    private String endAddress;


    /**
     * Constructs a default <code>IpRange</code> object covering all addresses.
     */
    public IpRange()
    {
        // The default range has the label "-1" and spans every IPv4 address.
        this("-1", "0.0.0.0", "255.255.255.255");
    }


    /**
     * Constructs an <code>IpRange</code> object with a label, a start
     * address and an end address.
     *
     *
     * @param label Name of this IP address range.
     * @param startAddr First IP address in this range.
     * @param endAddr Last IP addres in this range.
     */
    public IpRange(String label, String startAddr, String endAddr)
    {
        this.label = label;
        this.startAddress = startAddr;
        this.endAddress = endAddr;
    }


    /**
     * Returns the name of this IP address range.
     *
     * @return The name of this IP address range.
     */
    public final String getLabel()
    {
        return label;
    }


    /**
     * Returns the first IP address of this range.
     *
     * @return The first IP address of this range.
     */
    public final String getStartAddress()
    {
        return startAddress;
    }


    /**
     * Returns the last IP address of this range.
     *
     * @return The last IP address of this range.
     */
    public final String getEndAddress()
    {
        return endAddress;
    }


    /**
     * Compares if an <code>IpRange</code> object is equal to this
     * <code>IpRange</code>.
     *
     * @return <code>true</code> When the labels and IP ranges of two
     *         <code>IpRange</code> objects are equal.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof IpRange))
        {
            return false;
        }

        IpRange ipRange = (IpRange) obj;
        // All three fields must match. A null field in this object makes this throw
        // NullPointerException.
        return this.label.equals(ipRange.getLabel())
            && this.startAddress.equals(ipRange.getStartAddress())
            && this.endAddress.equals(ipRange.getEndAddress());
    }


    /**
     * Returns a hash code consistent with <code>equals</code>.
     *
     * @return A hash code built from the label and IP range.
     */
    public final int hashCode()
    {
        int result = 17;
        result = 31 * result + (label == null ? 0 : label.hashCode());
        result = 31 * result + (startAddress == null ? 0 : startAddress.hashCode());
        result = 31 * result + (endAddress == null ? 0 : endAddress.hashCode());
        return result;
    }


    /**
     * Returns a string representation of this IP range.
     *
     * @return A string representation of this IP range.
     */
    public final String toString()
    {
        // The label is left out, so ranges that differ only by label print the same.
        StringBuffer sb = new StringBuffer();
        sb.append(startAddress).append(" - ").append(endAddress);

        return sb.toString();
    }


    /**
     * Clones an <code>IpRange</code> object.
     */
    public final Object clone()
    {
        // The copy shares the same immutable strings, so changing one range never affects the
        // other.
        return new IpRange(this.label, this.startAddress, this.endAddress);
    }
}
