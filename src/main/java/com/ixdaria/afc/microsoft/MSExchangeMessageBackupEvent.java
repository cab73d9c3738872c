package com.ixdaria.afc.microsoft;

/**
 * Event source handed to the native Exchange message calls of MSExchangeMessageBackupManager; the
 * native side reports through the fire methods of MSExchangeBackupEvent.
 */
public class MSExchangeMessageBackupEvent extends MSExchangeBackupEvent
{
    public MSExchangeMessageBackupEvent()
    {
    }
}
