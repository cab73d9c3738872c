package com.ixdaria.encryptedio;

/**
 * A statistics object for total bytes transferred. This contains two fields: total
 * bytes sent and total bytes received.
 * 
 */
public class TransferTotals
{
    /**
     * The total number of bytes sent.
     */
    public long bytesSent;

    /**
     * The total number of bytes received.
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
