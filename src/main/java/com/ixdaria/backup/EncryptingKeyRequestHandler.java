package com.ixdaria.backup;

/**
 * What the desktop hands a restore or decrypt job to ask the user for the encrypting key of a
 * file (the key request dialog).
 */
public interface EncryptingKeyRequestHandler
{
}
