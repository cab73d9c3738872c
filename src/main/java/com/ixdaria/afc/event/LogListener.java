package com.ixdaria.afc.event;

/**
 * Base of the listeners of log messages; they take the messages they define a method for.
 */
public class LogListener implements EventListener {
}
