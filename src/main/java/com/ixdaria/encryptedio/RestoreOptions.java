package com.ixdaria.encryptedio;

/**
 * The advanced options a restore is started with.
 */
public class RestoreOptions
{
}
