/*
 * Handler that receives a storage plus one source and destination path.
 */
package com.ixdaria.backup;

import java.io.IOException;

public interface PathTransferHandler

{
    public void handle(RemoteStorage storage, String fromPath, String toPath) throws IOException;
}
