/*
 * Holds a text and the time it was created; `toString` returns only the text.
 */
package com.ixdaria.obc;

import java.util.Calendar;

public class TimedLabel
{
    private String text;

    private Calendar createdAt;

    private TimedLabel()
    {
    }

    public TimedLabel(String text)
    {
        this.text = text;
        this.createdAt = Calendar.getInstance();
    }

    public final String toString()
    {
        return text;
    }    
}
