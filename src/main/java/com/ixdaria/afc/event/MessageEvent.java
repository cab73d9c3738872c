package com.ixdaria.afc.event;

/**
 * A TemplateEvent with a single message as its argument.
 */
public class MessageEvent extends TemplateEvent {
    private Object message;

    public MessageEvent(String key, Object message) {
        super(key, message);
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
