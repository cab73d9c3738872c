package com.ixdaria.obc;

import java.io.IOException;

public class BackupIOException extends IOException implements ShadowDirectoryOwner
{
 private static final ErrorRes resources = new ErrorRes();

 public BackupIOException()
 {
  // Uses the message stored under ErrorRes's default key.
  this(resources.getMessage(ErrorRes.defaultKey));
 }

 public BackupIOException(String message)
 {
  super(message);
 }
}
