/*
 * ValidatedIterator bound to the given validator, adding no behavior.
 */
package com.ixdaria.vmhost;

public class FileSetFilter extends ValidatedIterator {

	public FileSetFilter(FileBSetValidator bfs) {
		super(bfs);
	}
}
