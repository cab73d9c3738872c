package com.ixdaria.afc.event;

/**
 * The bytes a backup set took in since the last such event; listeners add them up.
 */
public class TransferredBytesEvent {
    public long bytes = 0;
}
