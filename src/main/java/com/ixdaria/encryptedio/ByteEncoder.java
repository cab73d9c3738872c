package com.ixdaria.encryptedio;

/**
 * Base64Codec under the name the restore list, Hyper-V, MAPI and RSA code calls it by.
 */
public class ByteEncoder extends Base64Codec
{
}
