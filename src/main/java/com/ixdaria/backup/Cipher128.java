package com.ixdaria.backup;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The 128-bit MD5 digest that Crypto makes keys and vectors of 128-bit ciphers with.
 */
public class Cipher128 extends MD5Digest implements KeyedTransform
{
}
