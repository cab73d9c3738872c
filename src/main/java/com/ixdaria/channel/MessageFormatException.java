package com.ixdaria.channel;

/**
 * Signifies that a message element is not in the expected format.
 */

public class MessageFormatException extends ProtocolException {
    /**
     * readElement throws it; GeneralService turns it into a ServiceException.
     */
    public MessageFormatException() {}
    public MessageFormatException(String msg)
    {
        super(msg);
    }
}
