/*
 * ValidatedIterator bound to the given validator; it adds nothing else.
 */
package com.ixdaria.vmhost;

public class FileSetReader extends ValidatedIterator {

    public FileSetReader(FileBSetValidator bfs) {
        super(bfs);
    }
}
