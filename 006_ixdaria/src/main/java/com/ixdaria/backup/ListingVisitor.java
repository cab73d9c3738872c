/*
 * Callback that receives datastore resources and VM file paths during a disk walk.
 */
package com.ixdaria.backup;

public interface ListingVisitor {
	public void visitDisk(VmResource resource);
	public void visitFile(RemoteStorage rs,String vmFilePath);
}
