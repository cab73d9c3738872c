package com.ixdaria.obc;

/**
 * A message digest fed in pieces.
 */
public interface DigestEngine {
  int getDigestSize();

  void update(byte[] in, int inOff, int len);

  int doFinal(byte[] out, int outOff);
}
