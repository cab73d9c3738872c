package com.ixdaria.afc.event;

/**
 * How far the delta of one file is, for the log; -1 if not known.
 */
public class LogDeltaEvent {
    public String message = "";
    public String path = "";
    public int percentage = -1;
}
