package com.ixdaria.encryptedio;

/**
 * A transfer statistics record. This <code>class</code> holds information about how much data has
 * been transferred.
 * 
 */
public class TransferStats
{

    /**
     * Number of bytes sent so far.
     */
    public long bytesSent;

    /**
     * Number of bytes received so far.
     */
    public long bytesReceived;

    /**
     * The fields are public and written directly; the getters only read them back.
     */
    public long getBytesSent()
    {
        return bytesSent;
    }

    public long getBytesReceived()
    {
        return bytesReceived;
    }

}
