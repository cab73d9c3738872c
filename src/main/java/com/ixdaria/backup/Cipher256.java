package com.ixdaria.backup;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * The SHA-256 digest that Crypto makes keys and vectors of 256-bit ciphers with.
 */
public class Cipher256 extends SHA256Digest implements KeyedTransform
{
}
