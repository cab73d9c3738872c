/*
 * Listener that keeps the latest reported file size for its caller to read back.
 */
package com.ixdaria.encryptedio;

class FileSizeCollector
  implements FileSizeListener
{
  long size;
  final VMHostVSphere owner;

  FileSizeCollector(VMHostVSphere owner)
  {
    this.owner = owner;
  }

  public void onFileSize(String path, long fileSize) {
    this.size = fileSize;
  }
}
