package com.ixdaria.obc.core.bset.rpc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One file's entry in a {@link BackupBlock}. The block writes its blocks after the request fields,
 * each under the name FILE1, FILE2 and so on, and adds their sizes under the same names.
 */
public abstract class FileBlock
{
	/**
	 * Size in bytes of what write writes under the given name.
	 */
	public abstract int size(String name);

	/**
	 * Writes this entry under the given name and returns the number of bytes written.
	 */
	public abstract int write(String name, OutputStream out) throws IOException;
}
