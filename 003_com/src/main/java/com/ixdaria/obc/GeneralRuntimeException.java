package com.ixdaria.obc;

/**
 * Generic run-time exception to be used for complicated program segments. The 
 * exception message will be loaded by the <code>ErrorCodes.GENERAL_ERROR</code> code.
 */
public class GeneralRuntimeException extends LocalizedRuntimeException
{
  public GeneralRuntimeException()
  {
    // The message text is looked up from the GENERAL_ERROR code.
    this(getMessages().getMessage(ErrorCodes.GENERAL_ERROR));
  }

  public GeneralRuntimeException(String message)
  {
    super(message);
  }

}
