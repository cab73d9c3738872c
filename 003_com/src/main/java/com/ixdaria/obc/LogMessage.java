/*
 * Holds one log message as three public, mutable strings (label, description and value) set by the
 * constructor.
 */
package com.ixdaria.obc;

public class LogMessage
{
    public String label;

    public String description;

    public String value;

    public LogMessage( String label, String description, String value )
    {
        this.label = label;
        this.description = description;
        this.value = value;
    }
}
