package com.ixdaria.backup;

/**
 * The platform facts and start switches of com.ixdaria.encryptedio.AppConfig under the package
 * these callers import them from.
 */
public class AppConfig extends com.ixdaria.encryptedio.AppConfig
{
}
