package com.ixdaria.afc.event;

/**
 * How far the storing of one file is, in percent; -1 when it is done or not known.
 */
public class ProgressInfoEvent {
    public int percentage = -1;
}
