package com.ixdaria.encryptedio;

/**
 * Base64Codec under the name the listing, restore and cluster code use for binary fields: bytes
 * to Base64 text and back.
 */
public class ByteEncoder extends Base64Codec
{
}
