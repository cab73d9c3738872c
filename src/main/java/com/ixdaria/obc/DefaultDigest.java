package com.ixdaria.obc;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The digest used when no other is given: SHA-1.
 */
public class DefaultDigest extends SHA1Digest implements DigestEngine {
}
