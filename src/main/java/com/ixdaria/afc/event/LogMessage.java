package com.ixdaria.afc.event;

/**
 * The data of a log event that has a detail besides its text; see LogEvent.
 */
public class LogMessage extends LogEvent {

    public String getMessage() {
        return message;
    }

    public String getText() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public String getOptions() {
        return detail;
    }
}
