package com.ixdaria.afc.vmware.vddk;

/**
 * A VDDK call failed. The detail, when given, is the library's own error text and is shown in
 * brackets after the message.
 */
public class VddkOperationException extends Exception
{
    public VddkOperationException(String message)
    {
        super(message);
    }

    public VddkOperationException(String message, String detail)
    {
        super(detail == null || "".equals(detail) ? message : message + " [" + detail + "]");
    }
}
