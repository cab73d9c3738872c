package com.ixdaria.obc;

import java.security.interfaces.RSAPrivateKey;

/**
 * An RSA private key (see KeyParams for its CRT values).
 */
public interface KeyHolder extends RSAPrivateKey
{
}
