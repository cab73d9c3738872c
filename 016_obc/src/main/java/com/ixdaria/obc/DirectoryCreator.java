/*
 * A file operation that creates one directory. execute maps the path through the context when one
 * is set, logs it, and calls mkdir, returning null whether or not the directory was created.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

class DirectoryCreator extends FileOperation
{
 public DirectoryCreator(long inParentId, long inId, String inName)
 {
  super(inParentId, inId, inName);
 }

 final byte getOpCode()
 {
  return 0x18;
 }

 final Object execute(Object inEntry)
 {
  String pathname = context == null ? getPath() : context.mapPath(getPath());
  OperationContext.log("Creating directory '"+pathname+"'");
  File file = new File(pathname);
  file.mkdir();
  return null;
 }

 final void prepare(RandomAccessBuffer inEntryBuffer) throws IOException
 {
  super.prepare(inEntryBuffer);
 }

 protected final void onFinish(RandomAccessBuffer inEntryBuffer)
 {
 }
}
