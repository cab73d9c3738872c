/*
 * Callback that receives the byte count of each chunk written during extraction.
 */
package com.ixdaria.backup;

public interface UntarProgressListener
{     
     void onBytesRead(long bytes);
}
