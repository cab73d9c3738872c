package com.ixdaria.afc.event;

/**
 * Base of listeners that take only the events they define a method for.
 */
public class MessageAdapter implements MessageListener {
    public void onLogEvent(MessageEvent e) {
    }

    public void onInfoEvent(MessageEvent e) {
    }

    public void onWarnEvent(MessageEvent e) {
    }

    public void onLogWarnEvent(MessageEvent e) {
    }

    public void onErrorEvent(MessageEvent e) {
    }
}
