package com.ixdaria.backup;

import org.bouncycastle.crypto.Digest;

/**
 * A message digest (Bouncy Castle's Digest) under the name Crypto uses for the key digests.
 */
public interface KeyedTransform extends Digest
{
}
