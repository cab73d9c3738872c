package com.ixdaria.afc.event;

/**
 * How far the delta of one file is; -1 if not known.
 */
public class DeltaProgressEvent {
    public String message = "";
    public String path = "";
    public int percent = -1;
}
