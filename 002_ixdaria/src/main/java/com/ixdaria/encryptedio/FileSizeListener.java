/*
 * Callback that receives a path together with the size parsed for it.
 */
package com.ixdaria.encryptedio;

abstract interface FileSizeListener
{
  public abstract void onFileSize(String path, long fileSize);
}
