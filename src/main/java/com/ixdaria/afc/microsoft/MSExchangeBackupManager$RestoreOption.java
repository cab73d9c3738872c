package com.ixdaria.afc.microsoft;

/**
 * Options of an Exchange restore; MSExchangeBackupManager.restore takes one.
 */
public abstract class MSExchangeBackupManager$RestoreOption
{
}
