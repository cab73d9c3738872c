package com.ixdaria.backup;

import com.ixdaria.encryptedio.Base64Codec;

/**
 * Base64Codec under the name the backup file links use for their encoded path: bytes to Base64
 * text (which holds no comma, the links' separator) and back.
 */
public class ByteCodec extends Base64Codec
{
}
