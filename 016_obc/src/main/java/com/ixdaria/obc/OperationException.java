/*
 * An unchecked exception, with or without a message.
 */
package com.ixdaria.obc;

public class OperationException extends RuntimeException
{
 public OperationException()
 {
  super();
 }

 public OperationException(String message)
 {
  super(message);
 }
}
