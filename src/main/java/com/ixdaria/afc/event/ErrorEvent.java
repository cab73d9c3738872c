package com.ixdaria.afc.event;

/**
 * A TemplateEvent that reports an error.
 */
public class ErrorEvent extends TemplateEvent {
    public ErrorEvent(String key, Object[] args) {
        super(key, args);
    }

    public ErrorEvent(String key, Object arg) {
        super(key, arg);
    }
}
