package com.ixdaria.backup;

import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * The SHA-512 digest that Crypto makes keys and vectors of 512-bit ciphers with.
 */
public class Cipher512 extends SHA512Digest implements KeyedTransform
{
}
