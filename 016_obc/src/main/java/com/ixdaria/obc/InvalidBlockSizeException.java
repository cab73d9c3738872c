/*
 * Cipher exception whose message reports the rejected size, e.g. 7 gives
 * "[DeltaExpt.InvalidBlockSize] BlockSize=7 is invalid".
 */
package com.ixdaria.obc;

public class InvalidBlockSizeException extends CipherException
{
  public InvalidBlockSizeException(int blockSize)
  {
    super(
      new StringBuffer()
        .append("[DeltaExpt.InvalidBlockSize] BlockSize=")
        .append(Integer.toString(blockSize))
        .append(" is invalid").toString());
  }
}
