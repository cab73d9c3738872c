/*
 * Callback that receives a storage plus one source and destination path.
 */
package com.ixdaria.backup;

import java.io.IOException;

public interface PathTransferCallback

{
    public void process(RemoteStorage storage, String fromPath, String toPath) throws IOException;
}
