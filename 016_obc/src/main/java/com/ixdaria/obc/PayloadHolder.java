package com.ixdaria.obc;

import java.io.OutputStream;

/**
 * A payload holder holds a payload, such as an output stream or a
 * random access buffer, together with a retain flag and a time stamp.
 */
public class PayloadHolder {

    /**
     * The payload object, for example an output stream or a random access buffer.
     */
    private Object payload;

    /**
     * A flag indicating this a retained payload holder.
     */
    private boolean retain;

    /**
     * The time stamp for the payload holder.
     */
    private long timestamp;

    /**
     * Create a retained payload holder with a payload.
     * The time stamp is set to current time.
     * 
     * @param payload the payload of this payload holder.
     */
    public PayloadHolder(Object payload) {
        // Holders made this way are retained and stamped with the current time in milliseconds.
        this(payload, true, System.currentTimeMillis());
    }

    /**
     * Create a payload holder with a payload and its creation time stamp.
     * 
     * @param payload the payload of this payload holder.
     * @param retain the retained flag of this payload holder.
     * @param timestamp the time stamp of this payload holder.
     */
    public PayloadHolder(Object payload, boolean retain, long timestamp) {
        super();
        this.payload = payload;
        this.retain = retain;
        this.timestamp = timestamp;
    }

    /**
     * Return the payload object.
     * 
     * @return the payload object.
     */
    public final Object getPayload() {
        // Returns the held object itself.
        return payload;
    }

    /**
     * Determine if the payload is an output stream.
     * 
     * @return <code>true</code> if the payload is an output stream;
     * <code>false</code> otherwise.
     */
    public final boolean isOutputStream() {
        // False for a null payload.
        return (payload instanceof OutputStream);
    }

    /**
     * Determine if the payload is a random access buffer.
     * 
     * @return <code>true</code> if the payload is a random access buffer;
     * <code>false</code> otherwise.
     */
    public final boolean isRandomAccessBuffer() {
        return (payload instanceof RandomAccessBuffer);
    }

    /**
     * Determine if the payload holder is a retained holder.
     * 
     * @return <code>true</code> if the payload holder is a retained holder;
     * <code>false</code> otherwise.
     */
    public final boolean isRetained() {
        return retain;
    }

    /**
     * Set the retained flag of the payload holder.
     * 
     * @param retain set <code>true</code> if the payload holder is a retained holder;
     * <code>false</code> otherwise.
     */
    public final void setRetained(boolean retain) {
        // Not synchronized.
        this.retain = retain;
    }

    /**
     * Retrieve the time stamp of the holder.
     * 
     * @return time stamp of the payload holder.
     */
    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Set the time stamp of the payload holder.
     * 
     * @param timestamp the time stamp.
     */
    public final void setTimestamp(long timestamp) {
        // The unit is the caller's choice. The one-argument constructor uses milliseconds from
        // System.currentTimeMillis.
        this.timestamp = timestamp;
    }

}
