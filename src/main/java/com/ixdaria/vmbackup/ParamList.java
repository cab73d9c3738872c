package com.ixdaria.vmbackup;

/**
 * An ordered list of named fields that is written to and parsed from a byte stream.
 */
public interface ParamList
{
}
