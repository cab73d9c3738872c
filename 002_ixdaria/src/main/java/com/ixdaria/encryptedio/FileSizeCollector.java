package com.ixdaria.encryptedio;

/**
 * Keeps the last size reported. It stays 0 when parsing reports nothing.
 */
class FileSizeCollector
  implements FileSizeListener
{
  long size;
  final VMHostVSphere owner;

  FileSizeCollector(VMHostVSphere paramVMHostVSphere)
  {
    this.owner = paramVMHostVSphere;
  }

  public void onFileSize(String paramString, long paramLong) {
    this.size = paramLong;
  }
}
