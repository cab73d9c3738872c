package com.ixdaria.afc.event;

/**
 * The events of a backup set's file system, passed on to the one that opened it.
 */
public class EventDelegate extends LockClient {
}
