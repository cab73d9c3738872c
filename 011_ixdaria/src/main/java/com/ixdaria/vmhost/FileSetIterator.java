/*
 * ValidatedIterator bound to the given validator, with nothing added.
 */
package com.ixdaria.vmhost;

public class FileSetIterator extends ValidatedIterator {

	public FileSetIterator(FileBSetValidator bfs) {
		super(bfs);
	}
}
